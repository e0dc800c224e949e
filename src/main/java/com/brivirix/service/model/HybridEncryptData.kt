/*
 * Moshi reads the single-letter JSON keys d, k, i and s into the data, key, iv and signed strings.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class HybridEncryptData(
        @Json(name = "d") val data: String,
        @Json(name = "k") val key: String,
        @Json(name = "i") val iv: String,
        @Json(name = "s") val signed: String
)
