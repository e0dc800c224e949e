/*
 * Writes a chat item's new reaction list to the repository, then broadcasts a change for its room
 * using the delegate's broadcast type.
 */
package com.brivirix.service.manager.chat.api

import com.brivirix.hd3.domain.entity.ChatItemEntity
import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.model.chat.ChatReaction

internal suspend fun ChatItemApiDelegate<*>.reactionUpdate(
    chatItem: ChatItemEntity,
    reactions: List<ChatReaction>
) {
    repository.updateReactions(chatItem.rawId, reactions)
    chatBroadcaster.broadcastChange(chatItem.chatRoomId, broadcastType)

    // Only the Message broadcast type also sends the item itself; other types get just the
    // room-level change.
    if (broadcastType == ChatBroadcastType.Message) {
        chatBroadcaster.broadcastChangeItems(listOf(chatItem))
    }
}
