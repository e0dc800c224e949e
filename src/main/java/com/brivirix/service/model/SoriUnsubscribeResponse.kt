/*
 * Carries one non-null result string, shaped like SoriSubscribeResponse.
 */
package com.brivirix.service.model

data class SoriUnsubscribeResponse(
    val result: String
)
