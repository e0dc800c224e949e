package com.brivirix.hd3.domain.interactor.interactors

import com.brivirix.hd3.domain.entity.ChatMessageEntity
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.repository.ChatItemRepository

/**
 * Watches the messages of a room.
 */
class ObservableChatMessages(
    val accountId: Long,
    chatRoomId: Long,
    parent: ChatParent,
    val chatMessageRepository: ChatItemRepository<ChatMessageEntity>
) : ObservableReworkChat(chatRoomId, ChatBroadcastType.Message, parent)
