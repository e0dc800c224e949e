package com.brivirix.hd3.domain.model.chat

/**
 * The ids of the Sori rooms a user is in.
 */
data class SoriUserRooms(val rooms: List<String>)
