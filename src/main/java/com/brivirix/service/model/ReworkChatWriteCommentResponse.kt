/*
 * Moshi response model for a written chat comment, mapping snake_case JSON keys such as
 * parent_object_type and create_time onto camelCase properties.
 */
package com.brivirix.service.model

import com.brivirix.hd3.domain.model.chat.MentionMember
import com.squareup.moshi.Json

/**
 * Unannotated properties like sender and content use the same key names; attachments, status,
 * previewUrl and mentions are nullable and may be null.
 */
data class ReworkChatWriteCommentResponse(
    @Json(name = "parent_object_type") val objectType: String,
    @Json(name = "parent_object_id") val objectId: String,
    @Json(name = "comment_id") val commentId: String,
    val sender: String,
    val content: String,
    val attachments: List<AttachmentResponse.ReworkChatAttachmentResponse>?,
    @Json(name = "create_time") val createdTime: String,
    val status: Int?,
    @Json(name = "preview_url") val previewUrl: String?,
    val mentions: List<MentionMember>?
)
