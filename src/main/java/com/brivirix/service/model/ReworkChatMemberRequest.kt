/*
 * Wraps a list of email-and-status entries so several members go in one body.
 */
package com.brivirix.service.model

data class ReworkChatMemberRequest(
    val members: List<ReworkChatInviteOrLeaveMember>
)
