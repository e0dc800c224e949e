/*
 * Fields mirror the server's comment. serverId exposes commentId so that shared ChatRemoteItem
 * code can key comments and messages alike. The status, reactions, files, reply and mentions
 * fields are nullable, and latestMentionedTime defaults to null.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * A comment as the server sent it, on the item [parentId] of type [parentType].
 */
data class ChatRemoteComment(
    val commentId: String,
    val parentType: ChatItemParentType,
    val parentId: String,
    val sender: String,
    val type: ChatItemType,
    val content: String,
    val createdTime: Long,
    val updateTime: Long,
    override val status: ChatItemFlags?,
    val clientId: String?,
    override val chatRoomId: Long,
    val files: List<ChatRemoteFile>?,
    val previewUrl: String?,
    override val reactions: List<ChatReaction>?,
    val reply: ChatReply?,
    val mentions: List<MentionMember>?,
    val latestMentionedTime: Long? = null,
) : ChatRemoteItem {
    override val serverId: String
        get() = commentId
}
