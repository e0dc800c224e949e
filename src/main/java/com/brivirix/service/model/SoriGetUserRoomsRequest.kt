/*
 * Pairs an email with maxCount, which is 100 when that constructor argument is omitted.
 */
package com.brivirix.service.model

data class SoriGetUserRoomsRequest(
    val email: String,
    val maxCount: Int = 100
)
