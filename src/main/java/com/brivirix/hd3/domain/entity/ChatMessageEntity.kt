/*
 * Holds a stored message, with messageId as its server id. Unlike a comment, its type can be set
 * and defaults to Message. As a ChatParent, it is what the message's comments are synced under,
 * and toChatReply builds the quote of it for a reply.
 */
package com.brivirix.hd3.domain.entity

import com.brivirix.hd3.domain.model.chat.ChatItemParentType
import com.brivirix.hd3.domain.model.chat.ChatItemType
import com.brivirix.hd3.domain.model.chat.ChatParentMetaData
import com.brivirix.hd3.domain.model.chat.ChatReaction
import com.brivirix.hd3.domain.model.chat.ChatRemoteMember
import com.brivirix.hd3.domain.model.chat.ChatReply
import com.brivirix.hd3.domain.model.chat.MentionMember

/**
 * A stored message; the parent of its comments.
 */
data class ChatMessageEntity(
    override val rawId: Long,
    override val chatRoomId: Long,
    val messageId: String,
    override val accountKey: Long,
    override val contentId: String,
    override val content: String,
    override val sender: String,
    override val createTime: Long,
    override val messageType: ChatItemType,
    override val files: List<ChatFileEntity>? = null,
    override val mentions: List<MentionMember>? = null,
    override val chatReply: ChatReply? = null,
    override val reactions: List<ChatReaction> = emptyList(),
    override val senderMember: ChatRemoteMember? = null,
    override val type: ChatItemParentType = ChatItemParentType.Message,
    override val metaData: ChatParentMetaData? = null,
) : ChatItemEntity() {
    /**
     * The server id is the message's own id, the key that comment calls use as parentId.
     */
    override val serverId: String
        get() = messageId
}

/**
 * Works like the comment form: the member's name comes before the raw sender, and files are summed
 * up by toAttachmentNames.
 */
fun ChatMessageEntity.toChatReply(): ChatReply =
    ChatReply(messageId, senderMember?.name ?: sender, sender, content, files.toAttachmentNames())
