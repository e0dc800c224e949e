/*
 * Reads the JSON key result_list into a mutable list of per-file results.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkFileUploadResponse(
        @Json(name = "result_list")
        val list: MutableList<ReworkFileUploadItemResponse>
)
