/*
 * Holds three non-null strings: an email, a uuid and a callback URL.
 */
package com.brivirix.service.model

data class SoriSubscribeRequest(
    val email: String,
    val uuid: String,
    val callbackURL: String,
)
