/*
 * Pairs an account string with a boolean valid flag.
 */
package com.brivirix.service.model

data class CheckInboxClassifyResponse(val account: String, val valid: Boolean)
