/*
 * Pairs a member's email with the last message id they read.
 */
package com.brivirix.hd3.domain.model.chat

data class ChatMemberLastMessageIdOfRoom(val email: String, val messageId: String)
