package com.brivirix.hd3.domain.repository

/**
 * The chat members the app has seen.
 */
interface ChatMemberRepository {
    fun changeDisplayName(email: String, displayName: String)
}
