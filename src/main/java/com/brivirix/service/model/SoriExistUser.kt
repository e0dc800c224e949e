/*
 * Pairs an email with a flag saying whether that user exists.
 */
package com.brivirix.service.model

data class SoriExistUser(
    val email: String,
    val exists: Boolean
)
