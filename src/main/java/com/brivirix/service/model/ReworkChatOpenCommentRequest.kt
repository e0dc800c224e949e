package com.brivirix.service.model

import com.squareup.moshi.Json

/**
 * {
 * `content_id`: `string`,
 * `primary_id`: `string`,
 * `type`: `mail`
 * `create_time`: `string`,
 * }
 */
data class ReworkChatOpenCommentRequest(
    @Json(name = "content_id")
    val contentId: String,
    @Json(name = "primary_id")
    val primaryId: String,
    val type: String = "mail",
    @Json(name = "create_time")
    val createTime: String
)
