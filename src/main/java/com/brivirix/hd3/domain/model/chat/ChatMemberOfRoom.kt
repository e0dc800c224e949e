/*
 * A room member's address, display name, role and standing together.
 */
package com.brivirix.hd3.domain.model.chat

data class ChatMemberOfRoom(val email: String, val name: String, val type: ChatMemberType, val status: ChatMemberStatus)
