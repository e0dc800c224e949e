/*
 * Marks a chat item as waiting to be sent. It then broadcasts a change for the item's room, using
 * the delegate's broadcast type.
 */
package com.brivirix.service.manager.chat.api

import com.brivirix.hd3.domain.entity.ChatItemEntity

internal suspend fun ChatItemApiDelegate<*>.updateChatItemSendPending(chatItem: ChatItemEntity) {
    // Keyed by contentId rather than rawId; only the room-level change is broadcast.
    repository.updateSendPending(chatItem.contentId)
    chatBroadcaster.broadcastChange(chatItem.chatRoomId, broadcastType)
}
