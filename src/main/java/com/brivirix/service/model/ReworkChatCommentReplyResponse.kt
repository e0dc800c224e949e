/*
 * Response-side counterpart of the reply request, read by Moshi with the same snake_case key
 * mapping.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

/**
 * All properties are nullable, so null JSON values decode without error; attachments use their own
 * response type.
 */
data class ReworkChatCommentReplyResponse(
    @Json(name = "content_id")
    val contentId: String?,
    @Json(name = "comment_id")
    val commentId: String?,
    val type: String?,
    val content: String?,
    @Json(name = "display_name")
    val displayName: String?,
    val sender: String?,
    @Json(name = "create_time")
    val createTime: String?,
    val attachments: List<ReworkChatReplyAttachmentResponse>?
)
