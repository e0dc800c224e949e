/*
 * Adds Sori session and subscription calls to the push handler. These include a cached login, a
 * token for a given account, subscribe and unsubscribe, and clearing of stored or in-memory data.
 * It also gives unread notification counts per room and tells chat pushes apart by their data map.
 */
package com.brivirix.hd3.domain.chat

import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.model.chat.SoriToken

/**
 * The Sori chat push service of the workspace.
 */
interface SoriAppManager : FcmNotificationHandler {
    suspend fun loginCache(force: Boolean): SoriToken?
    fun notificationCountInCache(roomId: String): Int
    fun getLoginToken(account: AccountEntity): SoriToken
    fun subscribe(): Boolean
    fun unsubscribe(): Boolean
    fun clearData()
    fun clearMemoryCache()
    fun isChatNotification(data: Map<String, String>): Boolean
    suspend fun initializeOrUpdate()
    fun getNotifications(account: AccountEntity, roomId: String?): Int
}
