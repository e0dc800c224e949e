/*
 * Pairs an email with an OTP string; both are required and non-null.
 */
package com.brivirix.service.model

data class VerifyOTPRequest(val email: String, val otp: String)
