/*
 * Search result page whose search_result list and total_count are both nullable, so either can be
 * absent.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatSearchResponse (
    @Json(name = "search_result")
    val searchResult: List<ReworkChatSearchResultResponse>?,
    @Json(name = "total_count")
    val totalCount: Int?
)
