/*
 * Holds one chat message from a realtime JSON payload, with Moshi's @Json names mapping snake_case
 * keys; keys without an annotation, such as sender or reactions, are read under the property's own
 * name.
 */
package com.brivirix.service.model

import com.brivirix.hd3.domain.model.chat.MentionMember
import com.squareup.moshi.Json

/**
 * Times stay raw strings and the counts nullable Ints, so callers parse them and handle absent
 * values themselves.
 */
data class ReworkChatRealtimeMessageResponse(
    @Json(name = "primary_id") val primaryId: String,
    val sender: String,
    val content: String,
    @Json(name = "type") val type: String,
    @Json(name = "chat_room_id") val chatRoomId: Long,
    @Json(name = "message_id") val messageId: String,
    @Json(name = "create_time") val createTime: String?,
    @Json(name = "update_time") val updateTime: String?,
    @Json(name = "comment_count") val commentCount: Int?,
    @Json(name = "read_count") val readCount: Int?,
    val status: Int?,
    @Json(name = "content_id") val contentId: String?,
    @Json(name = "preview_url") val previewUrl: String?,
    val system: ReworkChatSystemResponse?,
    val attachments: List<AttachmentResponse.ReworkChatAttachmentResponse>?,
    val reactions: List<ReworkChatReactionResponse>?,
    val reply: ReworkChatMessageReplyResponse?,
    val mentions: List<MentionMember>?,
    @Json(name = "latest_mention_create_time") val latestMentionCreateTime: String?
)
