/*
 * Reply to getThumbnails, with download_url only when the server gives one.
 */
package com.brivirix.hd3.api.dcloud.model

data class ThumbnailsResponse(
    val success: Boolean,
    val download_url: String? = null,
    val result_code: String? = null,
    val all: String? = null,
)
