/*
 * Holds a room's id, title and member emails, and every field may be null.
 */
package com.brivirix.service.model

data class SoriGetRoomResponse(
    val id: String?,
    val title: String?,
    val memberEmails: List<String>?,
)
