/*
 * A display name and email that identify a sender.
 */
package com.brivirix.hd3.domain.model.chat

data class ChatRoomSender(val name: String, val email: String)
