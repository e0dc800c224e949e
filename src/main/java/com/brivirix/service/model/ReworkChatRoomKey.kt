/*
 * Moshi maps snake_case JSON keys onto this class, which pairs chat_room_id with workspace_id,
 * primary_id and unparsed timestamp strings.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatRoomKey(
    @Json(name = "chat_room_id") val chatRoomId: Long,
    @Json(name = "workspace_id") val workspaceId: Int,
    @Json(name = "created_at") val createdAt: String,
    @Json(name = "updated_at") val updateAt: String,
    @Json(name = "primary_id") val primaryId: String
)
