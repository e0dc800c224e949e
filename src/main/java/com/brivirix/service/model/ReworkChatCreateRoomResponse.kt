/*
 * Moshi-mapped reply to a room-creation call, pairing the created flag with room and primary
 * identifiers.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatCreateRoomResponse(
    @Json(name = "is_created") val isCreated: Boolean,
    @Json(name = "chat_room_id") val chatRoomId: Long,
    @Json(name = "primary_id") val primaryId: String,
)
