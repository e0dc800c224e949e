/*
 * Reply to getToken; access_token reads as empty when missing, and both expiry fields are
 * optional.
 */
package com.brivirix.hd3.api.dcloud.model

data class TokenResponse(
    val success: Boolean,
    val access_token: String = "",
    val expire: Long? = null,
    val expire_timestamp: Long? = null,
    val result_code: String? = null,
    val all: String? = null,
)
