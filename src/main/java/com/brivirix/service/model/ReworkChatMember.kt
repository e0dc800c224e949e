/*
 * Describes one member's room state: type, status, optional config, favorite flag and favorite
 * order.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

/**
 * unreadMessageExist comes from "unread_message_exist" as a nullable Int, not a Boolean.
 */
data class ReworkChatMember(
    val type: String,
    val status: Int,
    val config: ReworkChatRoomConfig?,
    @Json(name = "unread_message_exist")
    val unreadMessageExist: Int?,
    val favorite: Boolean,
    @Json(name="favorite_order")
    val favoriteOrder: Int?
)
