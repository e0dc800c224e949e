/*
 * Holds a success reply whose only field is a type string.
 */
package com.brivirix.service.model

internal data class ReworkChatSuccess(
    val type: String,
)
