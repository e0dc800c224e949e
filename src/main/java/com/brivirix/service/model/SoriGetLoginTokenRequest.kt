/*
 * Groups name, email and password, and Moshi maps serverPwd to the JSON name server_pwd.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class SoriGetLoginTokenRequest(
    val name: String,
    val email: String,
    @Json(name = "server_pwd")
    val serverPwd: String
)
