/*
 * A chat user's display name and email address together.
 */
package com.brivirix.hd3.domain.model.chat

data class ChatUser(val displayName: String, val email: String)
