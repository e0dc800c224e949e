/*
 * Fetches the account for a chat item's account key from the delegate's account repository; the
 * result may be null.
 */
package com.brivirix.service.manager.chat.api

import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.ChatItemEntity

internal suspend fun ChatItemApiDelegate<*>.reactionAccount(chatItem: ChatItemEntity): AccountEntity? {
    return accountRepository.getAccount(chatItem.accountKey)
}
