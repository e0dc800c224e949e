/*
 * Pairs a member email with a numeric status that may be null.
 */
package com.brivirix.service.model

data class ReworkChatInviteOrLeaveMember(
    val email: String,
    val status: Int?
)
