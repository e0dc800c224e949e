/*
 * Wraps one boolean result flag in a data class compared by value.
 */
package com.brivirix.service.model

data class UpdateInboxClassifyResponse(
    val result: Boolean
)
