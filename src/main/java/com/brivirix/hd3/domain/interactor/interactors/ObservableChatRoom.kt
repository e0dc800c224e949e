package com.brivirix.hd3.domain.interactor.interactors

import com.brivirix.hd3.domain.repository.ChatAppRepository

/**
 * Watches a room; with [isChange] it is told only of changes to the room's settings.
 */
class ObservableChatRoom(
    val accountId: Long,
    chatRoomId: Long,
    val isChange: Boolean,
    val chatRepository: ChatAppRepository
) : ObservableReworkChat(chatRoomId, if (isChange) ChatBroadcastType.ChatRoomChange else ChatBroadcastType.ChatRoom, null)
