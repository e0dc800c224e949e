/*
 * Request body for editing a message; only content and type are non-null, the rest may be null.
 */
package com.brivirix.service.model

import com.brivirix.hd3.domain.model.chat.MentionMember
import com.squareup.moshi.Json

data class ReworkChatEditMessageRequest(
    val content: String,
    val text: String?,
    @Json(name = "preview_url") val previewUrl: String?,
    val attachments: List<AttachmentType>?,
    val reply: Any?,
    val type: String,
    val mentions: List<MentionMember>?,
)
