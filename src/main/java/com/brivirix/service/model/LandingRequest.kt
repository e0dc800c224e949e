/*
 * Request body carrying three optional strings: email, type and schema.
 */
package com.brivirix.service.model

data class LandingRequest(
    val email: String?,
    val type: String?,
    val schema: String?
)
