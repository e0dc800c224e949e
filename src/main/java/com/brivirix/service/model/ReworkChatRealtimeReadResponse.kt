/*
 * Reports which user, under who, read a given message in one room.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatRealtimeReadResponse(
    val who: String,
    @Json(name = "message_id") val messageId: String,
    @Json(name = "chat_room_id") val chatRoomId: Long
)
