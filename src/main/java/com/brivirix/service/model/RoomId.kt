/*
 * Wraps a single room id string in its own typed value.
 */
package com.brivirix.service.model

data class RoomId(
        val id: String
)
