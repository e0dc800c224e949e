/*
 * One suspend call that takes an account and a nullable item id and may return null.
 */
package com.brivirix.hd3.domain.manager

import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MessageEntity

/**
 * Fetches a mail message from the account's server.
 */
interface FetchEmailBodyManager {
    suspend fun fetchBody(account: AccountEntity, itemId: String?): MessageEntity?
}
