/*
 * Adds comment operations to the shared item API. A comment is reached through its parent: a room
 * id plus the parent's server id and type, or a ChatParent. syncComments fetches by query
 * parameters, and syncChangedComments reports its outcome as a Boolean. Writes take the text with
 * its mentions, the files and an optional replied-to item.
 */
package com.brivirix.hd3.domain.chat

import com.brivirix.hd3.domain.entity.ChatItemEntity
import com.brivirix.hd3.domain.entity.ChatMessageEntity
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.model.chat.ChatItemParentType
import com.brivirix.hd3.domain.model.chat.ChatRemoteFile
import com.brivirix.hd3.domain.model.chat.ChatReply
import com.brivirix.hd3.domain.model.chat.ChatResult
import com.brivirix.hd3.domain.model.chat.GetChatQueryParam
import com.brivirix.hd3.domain.model.chat.MessageWithMentions
import com.brivirix.hd3.domain.model.chat.OpenChatComment

/**
 * The comments on messages and e-mails.
 */
interface ChatCommentApi : ChatBaseApi {
    suspend fun syncComments(chatRoomId: Long, parentId: String, parentType: ChatItemParentType, params: GetChatQueryParam)

    suspend fun syncChangedComments(chatRoomId: Long, parentId: String, parentType: ChatItemParentType): Boolean

    /**
     * Unlike most of ChatBaseApi, writeComment and updateComment return non-null results. A new
     * comment takes the replied-to stored item, while an update takes a ChatReply, which
     * toChatReply builds from a comment or a message.
     */
    suspend fun writeComment(
        chatParent: ChatParent,
        message: MessageWithMentions,
        chatFiles: List<ChatRemoteFile>,
        replyItem: ChatItemEntity?
    ): ChatResult

    suspend fun updateComment(
        commentRawId: Long,
        message: MessageWithMentions,
        chatFiles: List<ChatRemoteFile>,
        chatReply: ChatReply?
    ): Boolean

    /**
     * The message that holds the comments on an e-mail, made on the server if it is not there.
     */
    suspend fun openComment(chatRoomId: Long, openChatComment: OpenChatComment): ChatMessageEntity
}
