/*
 * Holds the single result string for a room-creation call.
 */
package com.brivirix.service.model

data class SoriCreateRoomResponse(
    val result: String
)
