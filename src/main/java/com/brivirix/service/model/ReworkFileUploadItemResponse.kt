/*
 * Holds one file's upload result parsed by Moshi; @Json maps snake_case keys like file_digest to
 * properties, and only tempDigest may be null.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkFileUploadItemResponse(
        val result: String,
        @Json(name = "file_digest")
        val digest: String,
        val verify: String,
        @Json(name = "file_name")
        val fileName: String,
        @Json(name = "mimetype")
        val mimeType: String,
        @Json(name = "file_size")
        val fileSize: Int,
        @Json(name = "temp_digest")
        val tempDigest: String?
)
