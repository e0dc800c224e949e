/*
 * Holds one reaction; without @Json, property names match JSON keys directly.
 */
package com.brivirix.service.model

data class ReworkChatReactionResponse(
    val email: String,
    val type: Int,
    val status: Int?,
    val data: String?
)
