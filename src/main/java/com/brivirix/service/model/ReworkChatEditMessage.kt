/*
 * Message snapshot returned inside an edit reply; previewUrl, read from preview_url, is its only
 * nullable field.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatEditMessage(
    @Json(name = "primary_id") val primaryId: String,
    val sender: String,
    val content: String,
    val type: String,
    val status: Int,
    @Json(name = "preview_url") val previewUrl: String?,
)
