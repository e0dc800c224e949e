package com.brivirix.hd3.domain.utils.mime.mail

/**
 * The server refused the credentials or token (HTTP 401).
 */
open class AuthenticationFailedException @JvmOverloads constructor(
    message: String?,
    cause: Throwable? = null,
) : Exception(message, cause)
