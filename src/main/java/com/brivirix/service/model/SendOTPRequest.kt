/*
 * Request body for the SendOTP call, carrying only an e-mail address.
 */
package com.brivirix.service.model

data class SendOTPRequest(val email: String)
