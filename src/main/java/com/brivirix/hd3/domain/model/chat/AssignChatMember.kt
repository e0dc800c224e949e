package com.brivirix.hd3.domain.model.chat

/**
 * A room's members, the user's read position and the other active members' read positions.
 */
data class AssignChatMember(
    val chatMembers: List<ChatRemoteMember>,
    val lastReadMessageId: String?,
    val chatMemberLastMessageIds: List<ChatMemberLastMessageIdOfRoom>,
)
