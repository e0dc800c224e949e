/*
 * Mutable holder for the JSON field url, which stays null until set.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

class ReworkAutoDiscoverUrl {
    @Json(name = "url")
    var url: String? = null
}
