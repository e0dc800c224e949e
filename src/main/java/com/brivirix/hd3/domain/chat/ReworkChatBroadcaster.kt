/*
 * Declares the signals that tell chat observers to reload. A signal goes out by room and change
 * type, by changed items (matched on server id), or for the unread count.
 */
package com.brivirix.hd3.domain.chat

import com.brivirix.hd3.domain.entity.ChatBaseItem
import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType

/**
 * Wakes the chat observers after their data changed.
 */
interface ReworkChatBroadcaster {
    /**
     * A null [type] wakes every observer of the room.
     */
    suspend fun broadcastChange(chatRoomId: Long, type: ChatBroadcastType?)

    /**
     * Items are matched to their observers by the serverId of ChatBaseItem.
     */
    suspend fun broadcastChangeItems(items: List<ChatBaseItem>)

    suspend fun invalidateUnreadCount()
}
