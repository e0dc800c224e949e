/*
 * Error payload with no @Json renames; only message is nullable.
 */
package com.brivirix.service.model

data class ReworkChatError(
    val type: String,
    val message: String?,
    val code: Int
)
