/*
 * Pairs a sender email with clear text, and neither string may be null.
 */
package com.brivirix.service.model

data class SoriMessageRequest(
    val senderEmail: String,
    val clearText: String
)
