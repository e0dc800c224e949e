package com.brivirix.hd3.domain.model.cloudstorage.directcloud

/**
 * What a DirectCloud log-in asks with: the app key pair, the company code and the user's id and
 * password.
 */
data class LoginRequest(
    val service: String?,
    val service_key: String?,
    val companyCode: String?,
    val id: String?,
    val password: String?,
)
