package com.brivirix.hd3.domain.model.chat

/**
 * A member as the server listed it.
 */
data class ChatRemoteMember(
    val name: String,
    val email: String,
    val photoUrl: String?,
    val type: ChatMemberType,
    val status: ChatMemberStatus = ChatMemberStatus.Active,
)
