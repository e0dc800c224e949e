/*
 * Handles a chat message carrying a system event for one room. It loads the room, refreshes
 * membership when needed, stores or updates the message, applies type-specific side effects, and
 * then broadcasts. The steps run in that order so that each broadcast sees the stored message and
 * the re-read room.
 */
package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.model.chat.ChatItemFlags
import com.brivirix.hd3.domain.model.chat.ChatRemoteMessage
import com.brivirix.hd3.domain.model.chat.ChatSystem
import com.brivirix.hd3.domain.model.chat.ChatSystemEvent
import com.brivirix.hd3.domain.model.chat.ChatSystemType
import kotlinx.coroutines.withContext
import okhttp3.internal.toImmutableList
import timber.log.Timber

internal suspend fun ReworkChatManagerImpl.onSystemMessageReceived(
    chatRoomId: Long,
    message: ChatRemoteMessage
) {
    // Works on a snapshot copy of the observable list; the room counts as observed only if it
    // appears there.
    val chatRooms = observableChatList.toImmutableList().filterNotNull()
    val hasObservableChat = chatRooms.firstOrNull { it.roomId == chatRoomId } != null
    var system: ChatSystem? = null
    val chatRoom = withContext(syncDispatcher) {
        chatRepository.getChatRoom(chatRoomId)
    }
    // A missing room aborts before anything is stored or broadcast.
    if (chatRoom == null) {
        Timber.tag("rework-chat").w("ChatRoom is a must have!!!")
        return
    }

    try {
        if (!hasObservableChat) {
            val account = domainFactory.accountRepository.getWorkspaceAccount()
            val realMembers = message.system?.emails?.let {
                chatMemberRepository.findMembers(account.id, it)
            }
            // Compares only the counts. For example, 3 emails with 2 found members triggers a
            // reassign. If the message has no emails, both sides are null, so no reassign happens.
            val isVerifiedMember = realMembers?.size == message.system?.emails?.size
            if (!isVerifiedMember) {
                assignMembersOfRoom(account, chatRoomId)
            }

        } else {
            val account = domainFactory.accountRepository.getWorkspaceAccount()
            assignMembersOfRoom(account, chatRoomId)
        }
    } catch (e: Exception) {
        Timber.wtf(e)
        return
    }

    // 1. message or comment
    if (message.status == ChatItemFlags.Active) {
        val workspaceAccountId =
            domainFactory.accountRepository.getWorkspaceAccountOrNull()?.id ?: return
        chatMessageRepository.insertOrUpdateChatItem(workspaceAccountId, chatRoomId, message)

    } else {
        chatMessageRepository.updateChatItem(chatRoomId, message)
    }

    // 3. system
    // update latest message
    val latest = chatMessageRepository.latestChatItem(chatRoomId)
    chatRepository.updateLatestChatRoomMessage(latest)

    system = message.system
    when (system?.type) {
        ChatSystemType.UpdateChatRoom,
        ChatSystemType.Leave,
        ChatSystemType.Add,
        ChatSystemType.Unknown,
        ChatSystemType.Enter -> {
        }

        ChatSystemType.UpdateFile -> {
            chatFileRepository.invalidFiles(chatRoom, message.system?.changes?.files ?: emptyList())
        }

        ChatSystemType.ConvertChatRoom -> {
            chatRepository.convertDMToChannel(chatRoom, message.system)
        }

        null -> {
            // nothing
        }
    }

    // The room is read again after conversion or file invalidation; a null result broadcasts an
    // empty list.
    val resultChatRoom = chatRepository.getChatRoom(chatRoomId)
    val resultChatRooms = if (resultChatRoom == null) {
        emptyList()
    } else {
        listOf(resultChatRoom)
    }
    broadcastChatRoom(resultChatRooms)

    // final. broadcast
    broadcastChange(chatRoomId, ChatBroadcastType.Message)
    broadcastChange(chatRoomId, ChatBroadcastType.Comment)
    broadcastChangeItems(listOf(message))

    // The member-change event fires only after all broadcasts have been sent.
    if (system?.type?.isMemberChanged() == true) {
        observableSystemEvent.invoke(ChatSystemEvent.MemberChanged)
    }
}
