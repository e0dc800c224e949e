/*
 * Room-deletion reply whose is_deleted JSON key Moshi binds to isDeleted.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatDeleteRoomResponse(
    @Json(name = "is_deleted") val isDeleted: Boolean
)
