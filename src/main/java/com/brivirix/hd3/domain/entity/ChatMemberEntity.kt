package com.brivirix.hd3.domain.entity

/**
 * A chat member the app has seen.
 */
data class ChatMemberEntity(
    val email: String,
    val name: String?,
    val avatarUrl: String?,
)
