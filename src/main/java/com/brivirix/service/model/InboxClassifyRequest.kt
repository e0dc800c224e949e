/*
 * Moshi maps last_updated to lastUpdated, and the optional sender set holds no duplicates.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class InboxClassifyRequest(
    val account: String,
    @Json(name = "last_updated") val lastUpdated: String,
    val sender: Set<String>?
)
