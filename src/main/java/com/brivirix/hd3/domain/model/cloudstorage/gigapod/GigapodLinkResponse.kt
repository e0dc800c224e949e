package com.brivirix.hd3.domain.model.cloudstorage.gigapod

/**
 * A created GIGAPOD link; its URL is [server] + [linkpath].
 */
data class GigapodLinkResponse(
    val success: Boolean,
    val all: String? = null,
    val server: String = "",
    val linkpath: String = "",
    val linkid: String? = null,
)
