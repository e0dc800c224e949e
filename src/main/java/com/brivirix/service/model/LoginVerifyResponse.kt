/*
 * Reply mapping consumer_id and user_id to nullable Longs, plus optional name and code.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class LoginVerifyResponse(
        @Json(name = "consumer_id")val consumerId: Long?,
        @Json(name = "user_id") val userId: Long?,
        val name: String?,
        val code: String?
)
