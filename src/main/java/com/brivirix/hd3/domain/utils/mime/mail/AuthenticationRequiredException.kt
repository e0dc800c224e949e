package com.brivirix.hd3.domain.utils.mime.mail

/**
 * The server asks for a new sign-in (GraphQL code 600).
 */
class AuthenticationRequiredException(message: String?) : AuthenticationFailedException(message)
