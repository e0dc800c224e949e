/*
 * Wraps a room's notification setting, which is read from the JSON key push.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatRoomConfig(
    @Json(name = "push") val notification: ReworkChatNotification
)
