/*
 * Decodes a chat room's realtime state; unreadMessageExist arrives as a nullable Int, not Boolean.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatRealtimeChatRoomResponse(
    @Json(name = "chat_room_id")
    val chatRoomId: Long,
    @Json(name = "unread_message_exist")
        val unreadMessageExist: Int?,
    val archive: Boolean?
)
