package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.chat.ChatAppManager
import com.brivirix.hd3.domain.chat.FcmNotificationHandler
import com.brivirix.hd3.domain.chat.ReworkChatBroadcaster
import com.brivirix.hd3.domain.entity.ChatBaseItem
import com.brivirix.hd3.domain.entity.ChatRoomEntity
import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.interactor.interactors.ObservableReworkChat
import com.brivirix.hd3.domain.model.chat.ChatRoomType
import com.brivirix.hd3.domain.model.chat.ChatState
import kotlinx.coroutines.flow.MutableSharedFlow
import okhttp3.internal.toImmutableList
import java.util.Collections

/**
 * Keeps the registered chat observers and a chat state stream, and wakes observers whose filter
 * matches changed items.
 */
class ReworkChatManagerImpl : ChatAppManager, ReworkChatBroadcaster, FcmNotificationHandler {

    private val observableChatList = Collections.synchronizedList(mutableListOf<ObservableReworkChat>())
    /**
     * With no replay or buffer, a state emitted while nobody collects is dropped and late
     * collectors never see it.
     */
    private val chatState = MutableSharedFlow<ChatState>()

    override suspend fun broadcastChangeItems(items: List<ChatBaseItem>) {
        val tempList = observableChatList.toImmutableList()
        val notNullList = tempList.filter { it != null }
        if (notNullList.isEmpty()) {
            return
        }
        if (items.isEmpty()) {
            return
        }

        // Only parent-message observers whose parent serverId equals some changed item's serverId
        // are woken, each once however many items match.
        val parentMessageObservers = notNullList.filter {
            // Parent message를 찾다.
            it.broadcastType == ChatBroadcastType.ParentMessage
        }.filter { observer ->
            items.firstOrNull {
                observer.parent?.serverId == it.serverId
            } != null
        }.toList()

        if (parentMessageObservers.isEmpty()) {
            return
        }

        parentMessageObservers.forEach {
            it.invoke(Unit)
        }
    }

    private suspend fun broadcastChatRoom(items: List<ChatRoomEntity>) {
        val tempList = observableChatList.toImmutableList()
        val notNullList = tempList.filter { it != null }
        if (notNullList.isEmpty()) {
            return
        }
        if (items.isEmpty()) {
            return
        }

        val channelRoomList = notNullList.filter {
            it.broadcastType == ChatBroadcastType.Channel
        }.filter {
            items.firstOrNull { chatRoom ->
                chatRoom.roomType == ChatRoomType.Channel
            } != null
        }

        if (channelRoomList.isNotEmpty()) {
            channelRoomList.forEach {
                it.invoke(Unit)
            }
        }

        // Chat-room observers are matched by room id, independently of the channel pass above, so
        // both groups can fire in one call.
        val eligibleChatRoomObservers = notNullList.filter {
            it.broadcastType == ChatBroadcastType.ChatRoom
        }.filter { observer ->
            items.firstOrNull {
                observer.roomId == it.chatRoomId
            } != null
        }.toList()

        if (eligibleChatRoomObservers.isEmpty()) {
            return
        }

        eligibleChatRoomObservers.forEach {
            it.invoke(Unit)
        }
    }

    suspend fun updateChatState(state: ChatState) {
        chatState.emit(state)
    }

    suspend fun clearPendingMessages() {
        chatMessageRepository.clearPendingItem()
        chatCommentRepository.clearPendingItem()
    }
}
