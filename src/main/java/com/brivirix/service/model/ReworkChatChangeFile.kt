/*
 * Describes a changed chat file by name and digest, with an optional dimension, read from
 * snake_case JSON keys.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatChangeFile(
    @Json(name = "file_name") val fileName: String,
    @Json(name = "file_digest") val digest: String,
    val dimension: String?
)
