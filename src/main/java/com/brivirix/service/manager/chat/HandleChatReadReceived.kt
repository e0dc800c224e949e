/*
 * Applies a realtime read event: the reader's entry in the stored room's last-read list is
 * replaced by the new message id, then a Read change is broadcast; an unknown room is ignored.
 */
package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.model.chat.ChatMemberLastMessageIdOfRoom
import com.brivirix.hd3.domain.model.chat.RealtimeRead

internal suspend fun ReworkChatManagerImpl.handleChatReadReceived(read: RealtimeRead) {
    val chatRoom = chatRepository.getChatRoom(read.chatRoomId) ?: return
    val members = chatRoom.chatMembersLastReadMessageIds.toMutableList()
    // Removing before adding keeps at most one entry per email.
    members.removeIf { it.email == read.who }

    val lastMessageIdOfRoom = ChatMemberLastMessageIdOfRoom(
        read.who,
        read.messageId
    )

    members.add(lastMessageIdOfRoom)

    chatRepository.updateLastReadMessageId(read.chatRoomId, members)
    broadcastChange(read.chatRoomId, ChatBroadcastType.Read)
}
