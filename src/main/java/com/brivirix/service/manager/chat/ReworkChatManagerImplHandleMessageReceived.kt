/*
 * Stores one realtime chat message locally and broadcasts the change. The message is dropped
 * unless its room is known locally and a workspace account exists. Active messages are upserted
 * and others only updated. Then the room's latest message is recomputed from storage, the sender's
 * typing entry is cleared, and mentions are recorded while that view is open. Typing, message,
 * item and room broadcasts fire in that order before any notification.
 */
package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.model.chat.ChatItemFlags
import com.brivirix.hd3.domain.model.chat.ChatRemoteMessage
import timber.log.Timber

/**
 * Handle message received.
 */
internal suspend fun ReworkChatManagerImpl.handleMessageReceived(chatRoomId: Long, message: ChatRemoteMessage) {
    // The room itself is unused; the lookup only gates processing, so messages for rooms not
    // stored locally are skipped with a warning.
    findChatRoomByChatRoomId(chatRoomId) ?: run {
        Timber.tag("rework-chat").w("ChatRoom is a must have!!!")
        return
    }

    val account = domainFactory.accountRepository.getWorkspaceAccountOrNull() ?: return

    if (message.status == ChatItemFlags.Active) {
        chatMessageRepository.insertOrUpdateChatItem(
            accountId = account.id,
            chatRoomId = chatRoomId,
            item = message
        )
    } else {
        chatMessageRepository.updateChatItem(chatRoomId, message)
    }

    // Update the chat room's latest message
    chatRepository.updateLatestChatRoomMessage(
        latestMessage = chatMessageRepository.latestChatItem(chatRoomId)
    )

    // 이 아이템과 관련된 typing 항목은 제거한다.
    chatRepository.removeTyping(message.sender)

    if (activeBrowseChatMentions) {
        val ownerEmail = account.emailAddress!!
        val ownerId = account.id

        browseMentionsRepository.insertOrUpdateItem(
            ownerId,
            ownerEmail,
            message.chatRoomId,
            message.serverId,
            message
        )
    }

    // broadcast typing change
    broadcastChange(chatRoomId, ChatBroadcastType.Typing)

    // broadcast message change
    broadcastChange(chatRoomId, ChatBroadcastType.Message)
    broadcastChangeItems(listOf(message))
    val changedChatRoom = chatRepository.getChatRoom(chatRoomId)
    broadcastChatRoom(
        changedChatRoom?.let { listOf(it) } ?: emptyList()
    )

    // Notifies when the app is backgrounded or no open screen maps to this room; edited messages,
    // whose update time differs from creation time, never notify.
    if (isAppMovedToBackground || activeChatRoomIds.containsValue(message.chatRoomId).not()) {
        val newIncoming = message.createdTime == message.updateTime
        if (newIncoming) {
            appNotificationManager.notifyNewChat(
                message.serverId
            )
        }
    }
}
