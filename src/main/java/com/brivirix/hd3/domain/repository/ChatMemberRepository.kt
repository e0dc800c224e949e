/*
 * Declares the member store, keyed by account id and address, with single and bulk lookups. It
 * also changes a display name by address alone and bulk-syncs remote members.
 */
package com.brivirix.hd3.domain.repository

import com.brivirix.hd3.domain.entity.ChatMemberEntity
import com.brivirix.hd3.domain.model.chat.ChatRemoteMember

/**
 * The chat members the app has seen.
 */
interface ChatMemberRepository {
    fun changeDisplayName(email: String, displayName: String)

    fun findMember(accountId: Long, email: String): ChatMemberEntity?

    /**
     * The stored members among [emails].
     */
    fun findMembers(accountId: Long, emails: List<String>): List<ChatMemberEntity>

    fun syncMembers(accountId: Long, members: List<ChatRemoteMember>)
}
