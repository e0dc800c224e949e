package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.model.chat.ChatItemFlags
import com.brivirix.hd3.domain.model.chat.ChatRemoteComment

internal suspend fun ReworkChatManagerImpl.handleCommentReceived(comment: ChatRemoteComment) {
    val account = domainFactory.accountRepository.getWorkspaceAccount()
    val chatRoomId = chatMessageRepository.findChatRoomIdByChatParent(
        parentId = comment.parentId,
        parentType = comment.parentType
    )

    // With no room for the parent, nothing is stored or broadcast, but the browse, mention and
    // notification steps below still run.
    if (chatRoomId != null) {
        // Only Active comments go through the upsert; every other status goes through
        // updateChatItem.
        if (comment.status == ChatItemFlags.Active) {
            chatCommentRepository.insertOrUpdateChatItem(
                accountId = account.id,
                chatRoomId = chatRoomId,
                item = comment
            )
        } else {
            chatCommentRepository.updateChatItem(chatRoomId, comment)
        }

        broadcastChange(chatRoomId, ChatBroadcastType.Comment)
        broadcastChangeItems(listOf(comment))
    }

    if (activeBrowseChatComments) {
        updateTransientItems(chatRoomId, account, comment.parentId, comment)
    }

    if (activeBrowseChatMentions) {
        // Throws if the workspace account has no email address.
        val ownerEmail = account.emailAddress!!
        val ownerId = account.id

        browseMentionsRepository.insertOrUpdateItem(
            ownerId,
            ownerEmail,
            comment.chatRoomId,
            comment.parentId,
            comment
        )
    }

    // Notify unless the app is in the foreground with this exact room and parent pair open. As for
    // messages, a comment whose update time differs from its creation time counts as changed, not
    // new, and raises no notification.
    if (isAppMovedToBackground || !activeChatCommentParentIds.contains(comment.chatRoomId to comment.parentId)) {
        if (comment.createdTime == comment.updateTime) {
            appNotificationManager.notifyNewChat(
                comment.serverId,
                true
            )
        }
    }
}
