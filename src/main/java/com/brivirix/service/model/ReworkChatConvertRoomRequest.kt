/*
 * JSON body carrying primary_id and display_name, both non-null strings.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatConvertRoomRequest(
        @Json(name = "primary_id")
        val primaryId: String,
        @Json(name = "display_name")
        val displayName: String
)
