/*
 * JSON body of getToken; service, serviceKey and companyCode may be null, while id and password
 * are required.
 */
package com.brivirix.hd3.api.dcloud.model

data class TokenParameters(
    val service: String?,
    val serviceKey: String?,
    val companyCode: String?,
    val id: String,
    val password: String,
    val language: String,
)
