/*
 * Request body; notification is written under the key push, and both fields may be null.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatRoomUpdateMemberRequest (
    @Json(name = "push")
    val notification: ReworkChatNotification?,
    val favorite: Boolean?
)
