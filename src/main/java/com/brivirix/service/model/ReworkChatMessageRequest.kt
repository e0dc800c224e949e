/*
 * Carries an outgoing chat message, with Moshi writing content_id, primary_id and preview_url
 * under snake_case keys.
 */
package com.brivirix.service.model

import com.brivirix.hd3.domain.model.chat.MentionMember
import com.squareup.moshi.Json

/**
 * The IDs, content and type are required; text, attachments, preview, reply and mentions may be
 * null.
 */
data class ReworkChatMessageRequest(
    @Json(name = "content_id") val contentId: String,
    @Json(name = "primary_id") val primaryId: String,
    val content: String,
    val text: String?,
    val type: String,
    val attachments: List<AttachmentType>?,
    @Json(name = "preview_url") val previewUrl: String?,
    val reply: ReworkChatMessageReplyRequest?,
    val mentions: List<MentionMember>?
)
