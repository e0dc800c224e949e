/*
 * Decodes one open-comment message from JSON via Moshi; @Json maps keys like message_id to
 * properties.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

/**
 * Only commentCount and readCount are nullable, so they accept null values.
 */
data class ReworkChatOpenCommentResponse(
    @Json(name = "message_id")
    val id: String,
    @Json(name = "primary_id")
    val primaryId: String,
    @Json(name = "content_id")
    val content_id: String,
    val sender: String,
    val type: String,
    val status: Int,
    @Json(name = "create_time") val createTime: String,
    @Json(name = "update_time") val updateTime: String,
    @Json(name = "comment_count") val commentCount: Int?,
    @Json(name = "read_count") val readCount: Int?,
)
