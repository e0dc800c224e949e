/*
 * Pairs an email with a room id that may be null.
 */
package com.brivirix.service.model

data class SoriGetNotificationRequest(
    val email: String,
    val roomId: String?,
)
