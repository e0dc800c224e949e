/*
 * Moshi response model for a file-existence check; file_name is required, while digest, fileSize
 * and verify may be null.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkFileExistResponse(
    val result: Boolean,
    @Json(name = "file_name") val fileName: String,
    @Json(name = "file_digest") val digest: String?,
    @Json(name = "file_size") val fileSize: Int?,
    @Json(name = "verify") val verify: String?
)
