/*
 * Moshi response model for a cancelled upload, mapping file_name and file_digest onto fileName and
 * digest.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkFileUploadCancelResponse(
    val result: Int,
    val code: String,
    @Json(name = "file_name") val fileName: String,
    @Json(name = "file_digest") val digest: String
)
