/*
 * Carries one member's profile details; Moshi maps snake_case keys such as display_name to the
 * Kotlin names.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

/**
 * createdAt stays a raw String, and avatarUrl, name and lastMessageId may be null.
 */
data class ReworkChatMemberResponse(
    @Json(name="avatar_url")
    val avatarUrl: String?,
    val type: String,
    @Json(name="display_name")
    val name : String?,
    val email: String,
    val status: Int,
    @Json(name = "created_at")
    val createdAt: String,
    @Json(name="last_message_id")
    val lastMessageId : String?
)
