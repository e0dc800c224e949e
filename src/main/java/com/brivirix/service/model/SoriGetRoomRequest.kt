/*
 * Wraps one room id string, which cannot be null.
 */
package com.brivirix.service.model

data class SoriGetRoomRequest(
    val id: String,
)
