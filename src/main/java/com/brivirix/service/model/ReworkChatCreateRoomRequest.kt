/*
 * JSON body for creating a room, with snake_case keys mapped through Moshi annotations.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

/**
 * Every field is non-null; type and accessRole are plain strings.
 */
data class ReworkChatCreateRoomRequest(
        @Json(name = "display_name")
        val displayName: String,
        val description: String,
        @Json(name = "primary_id")
        val primaryId: String,
        val members: List<ReworkChatInviteOrLeaveMember>,
        val type: String,
        @Json(name = "access_role")
        val accessRole: String
)
