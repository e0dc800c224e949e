/*
 * Groups a room with its nullable key and member, read from the capitalised JSON keys ChatRoom,
 * ChatRoomKey and Member.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatRoomResponse(
    @Json(name = "ChatRoom") val chatRoom: ReworkChatRoom,
    @Json(name = "ChatRoomKey") val chatRoomKey: ReworkChatRoomKey?,
    @Json(name = "Member") val member: ReworkChatMember?
)
