/*
 * Holds a single email, which may be null.
 */
package com.brivirix.service.model

data class PaymentRequest(val email: String?)
