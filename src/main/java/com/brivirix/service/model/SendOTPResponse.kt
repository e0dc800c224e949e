/*
 * Maps otp_expires_in to otpExpiresIn, a Double kept beside the email.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class SendOTPResponse(
        val email: String,
        @Json(name = "otp_expires_in")
        val otpExpiresIn: Double
)
