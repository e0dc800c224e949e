/*
 * Carries an email and password pair, both declared non-null.
 */
package com.brivirix.service.model

data class LoginVerifyRequest(
        val email: String,
        val password: String
) {}
