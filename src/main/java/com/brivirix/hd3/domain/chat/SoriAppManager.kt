package com.brivirix.hd3.domain.chat

import android.content.Context
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.model.chat.SoriToken

/**
 * The Sori chat push service of the workspace.
 */
interface SoriAppManager : FcmNotificationHandler {
    /**
     * The login token, from the cache while it is valid unless [force].
     */
    suspend fun loginCache(force: Boolean): SoriToken?

    fun getLoginToken(account: AccountEntity): SoriToken

    fun notificationCountInCache(roomId: String): Int

    fun getNotifications(account: AccountEntity, roomId: String?): Int

    fun subscribe(): Boolean

    fun unsubscribe(): Boolean

    suspend fun initializeOrUpdate()

    /**
     * Whether a push message is Sori's.
     */
    fun isChatNotification(data: Map<String, String>): Boolean

    override fun notificationChat(context: Context, title: String?, body: String?, receivedTime: Long?, data: Map<String, String>)

    fun clearData()

    fun clearMemoryCache()
}
