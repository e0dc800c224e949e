/*
 * Holds one chat message plus its comment thread, filled from snake_case JSON keys through Moshi's
 * @Json names and exposed through the ReworkChatMessage interface. Nullable fields such as
 * comments, attachments, reactions, reply and mentions may be absent from the payload.
 */
package com.brivirix.service.model

import com.brivirix.hd3.domain.model.chat.MentionMember
import com.squareup.moshi.Json

data class ReworkChatBrowseCommentResponse(
    @Json(name = "chat_room_id") val chatRoomId: Long,
    @Json(name = "message_id") override val messageId: String,
    @Json(name = "primary_id") override val primaryId: String,
    @Json(name = "content_id") override val contentId: String,
    override val sender: String,
    override val content: String,
    override val type: String,
    override val status: Int,
    @Json(name = "create_time") override val createTime: String,
    @Json(name = "update_time") override val updateTime: String,
    @Json(name = "comment_count") override val commentCount: Int?,
    @Json(name = "preview_url") override val previewUrl: String?,
    override val attachments: List<AttachmentResponse.ReworkChatAttachmentResponse>?,
    override val reactions: List<ReworkChatReactionResponse>?,
    override val reply: ReworkChatMessageReplyResponse?,
    override val mentions: List<MentionMember>?,
    val comments: List<ReworkChatCommentResponse>?
) : ReworkChatMessage {
    /**
     * Starts at 0 and has a private setter, so code outside this class can read it through the
     * interface but cannot change it.
     */
    override var readCount: Int = 0
        private set

    /**
     * Starts as null, and like readCount can be reassigned only inside this class.
     */
    override var system: ReworkChatSystemResponse? = null
        private set
}
