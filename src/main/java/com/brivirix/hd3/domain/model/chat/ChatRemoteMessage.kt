/*
 * Fields mirror the server's message. serverId returns messageId for code that handles any
 * ChatRemoteItem. system holds ChatSystem details when present, and commentCount is a plain count.
 * latestMentionCreateTime defaults to null.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * A message as the server sent it; [clientId] is the id its writer sent it with.
 */
data class ChatRemoteMessage(
    val messageId: String,
    val primaryId: String,
    val sender: String,
    val content: String,
    val type: ChatItemType,
    val createdTime: Long,
    val updateTime: Long,
    override val status: ChatItemFlags?,
    val clientId: String?,
    override val chatRoomId: Long,
    val commentCount: Int,
    val system: ChatSystem?,
    val files: List<ChatRemoteFile>?,
    val previewUrl: String?,
    override val reactions: List<ChatReaction>?,
    val reply: ChatReply?,
    val mentions: List<MentionMember>?,
    val latestMentionCreateTime: Long? = null,
) : ChatRemoteItem {
    override val serverId: String
        get() = messageId
}
