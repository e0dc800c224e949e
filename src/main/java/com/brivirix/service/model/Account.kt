package com.brivirix.service.model

/**
 * Login credentials, with the server address and user agent for that login.
 */
data class Account(
        // 계정명
        val loginId: String,
        val password: String,
        // 네트워크의 로그인 주소
        val serverAddress: String,
        val userAgent: String)
