/*
 * Moshi request body for posting a chat comment, which can nest a reply and a list of mentioned
 * members.
 */
package com.brivirix.service.model

import com.brivirix.hd3.domain.model.chat.MentionMember
import com.squareup.moshi.Json

/**
 * Only type and content are non-null; all other fields may be omitted as null.
 */
data class ReworkChatCommentRequest(
    @Json(name = "content_id")
    val contentId: String?,
    val type: String,
    val content: String,
    val text: String?,
    @Json(name = "preview_url")
    val previewUrl: String?,
    val attachments: List<AttachmentType>?,
    val reply: ReworkChatCommentReplyRequest?,
    val mentions: List<MentionMember>?
)
