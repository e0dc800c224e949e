package com.brivirix.hd3.domain.model.cloudstorage.gigapod

/**
 * The GIGAPOD log-in reply; a refusal names its cause in [authenticationError].
 */
data class CloudLoginResponse(
    val success: Boolean,
    val authenticationError: String? = null,
    val all: String? = null,
)
