package com.brivirix.hd3.domain.interactor.interactors

import com.brivirix.hd3.domain.entity.ChatCommentEntity
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.repository.ChatItemRepository

/**
 * Watches the comments on [parent].
 */
class ObservableChatComments(
    val accountId: Long,
    chatRoomId: Long,
    parent: ChatParent,
    val chatCommentRepository: ChatItemRepository<ChatCommentEntity>
) : ObservableReworkChat(chatRoomId, ChatBroadcastType.Comment, parent)
