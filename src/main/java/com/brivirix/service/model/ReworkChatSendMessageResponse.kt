/*
 * Holds the server's reply after a chat message is sent, decoded by Moshi, with @Json binding keys
 * like message_id and preview_url to properties.
 */
package com.brivirix.service.model

import com.brivirix.hd3.domain.model.chat.MentionMember
import com.squareup.moshi.Json

/**
 * Here primaryId is non-null, while previewUrl, commentCount, attachments and mentions may be
 * absent.
 */
data class ReworkChatSendMessageResponse(
    @Json(name = "chat_room_id")
    val chatRoomId: Long,
    @Json(name = "primary_id")
    val primaryId: String,
    val sender: String,
    val content: String,
    val type: String,
    @Json(name = "message_id")
    val messageId: String,
    @Json(name = "create_time")
    val createTime: String,
    @Json(name = "preview_url")
    val previewUrl: String?,
    @Json(name = "content_id")
    val contentId: String,
    @Json(name = "comment_count")
    val commentCount: Int?,
    val attachments: List<AttachmentResponse.ReworkChatAttachmentResponse>?,
    val mentions: List<MentionMember>?,
)
