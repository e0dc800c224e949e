/*
 * Stores a realtime typing event, then broadcasts a Typing change for its room.
 */
package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.model.chat.RealtimeTyping

internal suspend fun ReworkChatManagerImpl.handleChatTypingReceived(typing: RealtimeTyping) {
    chatRepository.addTyping(typing)
    broadcastChange(typing.chatRoomId, ChatBroadcastType.Typing)
}
