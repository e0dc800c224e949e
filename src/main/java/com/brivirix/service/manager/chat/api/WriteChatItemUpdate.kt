/*
 * After a send, replaces the locally pending item with the server's copy. For messages it also
 * moves the room's last-read marker to that item, then broadcasts the room change.
 */
package com.brivirix.service.manager.chat.api

import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.model.chat.ChatItemParentType
import com.brivirix.hd3.domain.model.chat.ChatRemoteItem
import kotlinx.coroutines.yield

internal suspend fun ChatItemApiDelegate<*>.writeChatItemUpdate(
    clientId: String,
    result: ChatRemoteItem,
    chatParent: ChatParent
) {
    // Suspends once, letting other coroutines run and honouring cancellation before the pending
    // item is replaced.
    yield()
    repository.updatePendingChatItem(clientId, result)

    // Comment delegates skip the marker update.
    if (chatItemType == ChatItemParentType.Message) {
        // update last read message id
        repository.findChatItemByClientId(chatParent.chatRoomId, clientId)?.let {
            chatRoomRepository.updateLastReadMessageId(chatParent.chatRoomId, it.serverId)
        }
    }

    chatBroadcaster.broadcastChange(chatParent.chatRoomId, broadcastType)
}
