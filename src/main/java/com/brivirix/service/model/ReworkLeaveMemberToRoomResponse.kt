/*
 * Maps the is_leaved key to result, alongside the member's email and message.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkLeaveMemberToRoomResponse(
        val email: String,
        @Json(name = "is_leaved")
        val result: Boolean,
        val message: String
)
