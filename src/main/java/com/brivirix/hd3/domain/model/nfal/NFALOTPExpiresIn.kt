package com.brivirix.hd3.domain.model.nfal

/**
 * An OTP sent to [email] at [requestedAt]; the app may ask again after [retryAt], and the OTP
 * lives [expiresIn] ms.
 */
data class NFALOTPExpiresIn(
    val email: String,
    val requestedAt: Long,
    val retryAt: Long,
    val expiresIn: Long,
)
