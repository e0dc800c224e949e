/*
 * Applies a remote result to the pending item stored under the client id, then broadcasts a change
 * for the room of the given chat item.
 */
package com.brivirix.service.manager.chat.api

import com.brivirix.hd3.domain.entity.ChatItemEntity
import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.model.chat.ChatRemoteItem

internal suspend fun ChatItemApiDelegate<*>.rewriteItemUpdate(
    clientId: String,
    result: ChatRemoteItem,
    chatItem: ChatItemEntity
) {
    repository.updatePendingChatItem(clientId, result)
    chatBroadcaster.broadcastChange(chatItem.chatRoomId, broadcastType)

    // For Message broadcasts the list holds the passed-in entity, not one rebuilt from the result.
    if (broadcastType == ChatBroadcastType.Message) {
        chatBroadcaster.broadcastChangeItems(listOf(chatItem))
    }
}
