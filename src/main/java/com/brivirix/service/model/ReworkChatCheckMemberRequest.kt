/*
 * Request body carrying the list of emails whose membership should be checked.
 */
package com.brivirix.service.model

data class ReworkChatCheckMemberRequest(val emails: List<String>)
