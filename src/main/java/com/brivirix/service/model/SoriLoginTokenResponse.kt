/*
 * Holds the token, user id, email, account-created flag and source IP, none of them nullable.
 */
package com.brivirix.service.model

data class SoriLoginTokenResponse(
    val token: String,
    val userId: String,
    val email: String,
    val accountCreated: Boolean,
    val sourceIp: String,
)
