package com.brivirix.hd3.domain.model.chat

/**
 * A browsed or searched item, shown without being stored.
 */
data class TransientChatItem(
    val chatItemType: ChatItemType,
    val messageId: String?,
    val serverId: String,
    val displayName: String,
    val senderEmail: String,
    val avatarUrl: String?,
    val createdAt: Long,
    val content: String,
    val mentions: List<MentionMember>?,
    val reactions: List<ChatReaction>?,
    val status: ChatItemFlags?,
    val fileCount: Int,
    val readItemCount: Int,
)
