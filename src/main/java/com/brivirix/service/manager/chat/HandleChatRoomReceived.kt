/*
 * Applies a realtime room update: stores it, invalidates unread counts when the unread flags
 * changed, and acts on the archive flag.
 */
package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.model.chat.RealtimeChatRoom

internal suspend fun ReworkChatManagerImpl.handleChatRoomReceived(room: RealtimeChatRoom) {
    // Read before updateChatRoom so the previous unread flags can still be compared.
    val oldChatRoom = chatRepository.getChatRoom(room.chatRoomId)

    // update a chat room.
    chatRepository.updateChatRoom(room)

    // invalidate a unread count of chatRooms.
    if (room.unreadFlags != null && oldChatRoom != null) {
        // Only reached when incoming flags and a stored room both exist, so a first-seen room
        // never triggers invalidation.
        if (oldChatRoom.unreadFlags != room.unreadFlags) {
            invalidateUnreadCount()
        }
    }

    // an archived room is removed from the browse lists.
    when (room.archive) {
        null -> {
            // ignore, doing nothing.
        }
        false -> {
            broadcastChange(room.chatRoomId, ChatBroadcastType.ChatRoomChange)
        }
        true -> {
            if (activeBrowseChatComments) {
                browseCommentsRepository.deleteChatRoom(room.chatRoomId)
            }
            if (activeBrowseChatMentions) {
                browseMentionsRepository.deleteChatRoom(room.chatRoomId)
            }
            // Sent after removal from whichever browse repositories are active.
            broadcastChange(room.chatRoomId, null)
        }
    }
}
