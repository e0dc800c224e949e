/*
 * Moshi-mapped reply holding a last_updated string plus two nullable lists of change entries.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class InboxClassifyResponse(
        @Json(name = "last_updated") val lastUpdated: String,
        val changed: List<InboxClassifyChangeResponse>?,
        @Json(name = "priority_result") val priorityResult: List<InboxClassifyChangeResponse>?)
