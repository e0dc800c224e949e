/*
 * Moshi host settings model: the JSON keys hostname, username and authentication map to renamed
 * properties, and only userName may be null.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class HostAuthResponse(@Json(name = "hostname") val hostName: String,
                            @Json(name = "username") val userName: String?,
                            val port: Int,
                            val socketType: String,
                            @Json(name = "authentication") val authType: String)
