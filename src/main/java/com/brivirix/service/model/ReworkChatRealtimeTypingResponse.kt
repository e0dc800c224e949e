/*
 * Signals typing in a chat room, naming the typist by email.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatRealtimeTypingResponse(
    @Json(name = "chat_room_id") val chatRoomId: Long,
    val email: String
)
