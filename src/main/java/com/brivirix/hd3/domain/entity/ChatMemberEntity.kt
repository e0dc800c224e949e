package com.brivirix.hd3.domain.entity

/**
 * A chat member the app has seen.
 */
data class ChatMemberEntity(
    val email: String,
    val name: String?,
    val avatarUrl: String?,
) {
    /**
     * The member's contact id: the e-mail address the app keys its members by.
     */
    val id: String
        get() = email
}
