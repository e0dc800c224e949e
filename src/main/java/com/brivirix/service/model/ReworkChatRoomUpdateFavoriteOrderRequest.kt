/*
 * Moshi request body sending the chat room ids as a JSON array under chat_room_ids.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatRoomUpdateFavoriteOrderRequest (
    @Json(name = "chat_room_ids")
    val chatRoomIds: List<Long>
)
