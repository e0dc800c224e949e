/*
 * Saves new message text and files for a chat item, then broadcasts a change for its room.
 */
package com.brivirix.service.manager.chat.api

import com.brivirix.hd3.domain.entity.ChatItemEntity
import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.model.chat.ChatRemoteFile

internal suspend fun ChatItemApiDelegate<*>.updateChatItemEdit(
    chatItem: ChatItemEntity,
    chatMessage: String,
    chatFiles: List<ChatRemoteFile>) {
    repository.editChatItem(chatItem, chatMessage, chatFiles)
    chatBroadcaster.broadcastChange(chatItem.chatRoomId, broadcastType)

    // Message broadcasts also send the item, using the entity as passed in rather than a reloaded
    // copy.
    if (broadcastType == ChatBroadcastType.Message) {
        chatBroadcaster.broadcastChangeItems(listOf(chatItem))
    }
}
