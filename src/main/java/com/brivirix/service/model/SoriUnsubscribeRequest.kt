/*
 * Has the same three non-null fields as SoriSubscribeRequest: email, uuid and callback URL.
 */
package com.brivirix.service.model

data class SoriUnsubscribeRequest(
    val email: String,
    val uuid: String,
    val callbackURL: String,
)
