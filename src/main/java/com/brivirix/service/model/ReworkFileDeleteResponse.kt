/*
 * Moshi response model for a file deletion, mapping file_digest and filename onto digest and
 * fileName.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkFileDeleteResponse(
    val result: String,
    @Json(name = "file_digest") val digest: String,
    @Json(name = "filename") val fileName: String
)
