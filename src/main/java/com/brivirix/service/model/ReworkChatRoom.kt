/*
 * Moshi decodes one chat room from snake_case JSON keys; last_message holds a nested message
 * response and members a list of member responses, and both may be null.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

/**
 * Both timestamps stay raw strings, and archive and status are nullable.
 */
data class ReworkChatRoom(
    val id: Long,
    val type: String,
    @Json(name = "last_message_type") val latestMessageType: String?,
    @Json(name = "last_message") val lastMessage: ReworkChatMessageResponse?,
    @Json(name = "created_at") val createdAt: String,
    @Json(name = "display_name") val displayName: String,
    @Json(name = "updated_at") val updateAt: String,
    val members: List<ReworkChatMemberResponse>?,
    @Json(name = "access_role") val accessRole: String,
    val description: String?,
    @Json(name = "photo_digest") val photoDigest: String?,
    val archive: Boolean?,
    val status: Int?
)
