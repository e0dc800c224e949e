package com.brivirix.hd3.domain.model.nfal

/**
 * Who the login-verify call found for the credentials.
 */
data class NFALLoginInfo(
    val consumerId: Long?,
    val userId: Long?,
    val name: String?,
    val code: String?,
)
