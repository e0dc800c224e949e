/*
 * Holds a user and a list of RoomId values, and either may be null.
 */
package com.brivirix.service.model

data class SoriGetUserRoomsResponse(
    val user: SoriUser?,
    val rooms: List<RoomId>?,
)
