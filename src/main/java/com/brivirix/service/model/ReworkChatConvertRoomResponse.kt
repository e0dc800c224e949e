/*
 * Decodes the is_converted key into one non-null Boolean.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatConvertRoomResponse(
        @Json(name = "is_converted")
        val isConverted: Boolean
)
