/*
 * Carries one non-null boolean status flag.
 */
package com.brivirix.service.model

data class SubscribeResponse(
    val status: Boolean
)
