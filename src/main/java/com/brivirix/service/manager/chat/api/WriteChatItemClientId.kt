/*
 * Turns a composed message into a pending chat item under a chat parent and returns the string
 * that the repository's insert yields.
 */
package com.brivirix.service.manager.chat.api

import com.brivirix.hd3.domain.entity.ChatItemEntity
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.model.chat.ChatRemoteFile
import com.brivirix.hd3.domain.model.chat.LinkPreviewUrl
import com.brivirix.hd3.domain.model.chat.MessageWithMentions

internal suspend fun ChatItemApiDelegate<*>.writeChatItemClientId(
    chatParent: ChatParent,
    writer: String,
    message: MessageWithMentions,
    chatMessage: String,
    linkPreviewUrl: LinkPreviewUrl?,
    chatFiles: List<ChatRemoteFile>,
    replyChatItem: ChatItemEntity?
): String {
    // The draft is deleted before the insert, so the draft is already gone if the insert then
    // fails.
    repository.deleteDraftChatItem(chatParent)
    // Stores a copy of the message built with chatMessage, not the message as passed in.
    return repository.insertPendingChatItem(
        chatParent,
        writer,
        message.copy(chatMessage),
        linkPreviewUrl,
        chatFiles,
        replyChatItem)
}
