package com.brivirix.hd3.domain.model.chat

/**
 * A member mentioned in a message, as sent to and from the server.
 */
data class MentionMember(val email: String, val name: String?)
