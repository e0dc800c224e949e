/*
 * Maps the JSON key request_verifier to requestVerifier through Moshi's Json annotation.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class VerifyOTPResponse(
    @Json(name = "request_verifier") val requestVerifier: String
)
