/*
 * Reply to a chat comment, serialized by Moshi with snake_case JSON keys such as content_id mapped
 * onto camelCase properties.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

/**
 * Only attachments may be null; every other field is a required string.
 */
data class ReworkChatCommentReplyRequest(
    @Json(name = "content_id")
    val contentId: String,
    @Json(name = "comment_id")
    val commentId: String,
    val type: String,
    val content: String,
    val sender: String,
    @Json(name = "display_name")
    val displayName: String,
    @Json(name = "create_time")
    val createTime: String,
    val attachments: List<AttachmentType>?,
)
