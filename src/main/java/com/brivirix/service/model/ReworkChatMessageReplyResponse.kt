/*
 * Holds a decoded chat reply message, with Moshi mapping snake_case JSON keys onto these
 * properties.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

/**
 * Every property is nullable, so callers must handle null for any field.
 */
data class ReworkChatMessageReplyResponse(
    @Json(name = "content_id") val contentId: String?,
    @Json(name = "message_id") val messageId: String?,
    val type: String?,
    val content: String?,
    @Json(name = "display_name") val displayName: String?,
    val sender: String?,
    @Json(name = "create_time") val createTime: String?,
    val attachments: List<ReworkChatReplyAttachmentResponse>?
)
