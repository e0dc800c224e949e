/*
 * Pairs a non-null user id with a non-null email string.
 */
package com.brivirix.service.model

data class SoriUser(
    val id: String,
    val email: String
)
