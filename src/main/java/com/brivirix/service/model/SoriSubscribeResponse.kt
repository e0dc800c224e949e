/*
 * Carries one non-null result string as the subscribe response.
 */
package com.brivirix.service.model

data class SoriSubscribeResponse(
    val result: String
)
