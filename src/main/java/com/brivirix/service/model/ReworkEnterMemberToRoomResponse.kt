/*
 * Moshi response model for entering a member; result is read from the key is_entered.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkEnterMemberToRoomResponse(
    val email: String,
    @Json(name = "is_entered") val result: Boolean,
    val message: String
)
