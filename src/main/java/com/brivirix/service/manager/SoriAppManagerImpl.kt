/*
 * Manages a chat token and notification counts for the workspace account, and passes chat pushes
 * to a notification factory. loginCache reuses the stored token while it is valid and otherwise
 * asks the server for a new one. The subscribe, unsubscribe, token and count calls each build a
 * service for the current endpoint and turn failures into NFALException. The stored token and the
 * per-room count cache are shared state, and clearMemoryCache resets both.
 */
package com.brivirix.service.manager

import android.content.Context

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.chat.ChatNotificationFactory
import com.brivirix.hd3.domain.chat.SoriAppManager
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.manager.AppDeviceIdManager
import com.brivirix.hd3.domain.manager.EnvironmentManager
import com.brivirix.hd3.domain.model.chat.SoriToken
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.repository.PreferenceRepository
import com.brivirix.hd3.utils.TimedCache
import com.brivirix.service.api.sori.NFALSoriGetLoginTokenService
import com.brivirix.service.api.sori.NFALSoriGetNotificationsService
import com.brivirix.service.api.sori.NFALSoriSubscribeService
import com.brivirix.service.api.sori.NFALSoriUnSubscribeService

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class SoriAppManagerImpl(
    private val context: Context,
    private val chatNotificationFactory: ChatNotificationFactory,
    private val accountRepository: AccountRepository,
    private val preferenceRepo: PreferenceRepository,
    private val domainFactory: DomainFactory
) : SoriAppManager {
    private val appDeviceIdManager: AppDeviceIdManager = domainFactory.appDeviceIdManager
    private val environmentManager: EnvironmentManager = domainFactory.envManager
    private var soriToken: SoriToken? = null
    /**
     * Keeps the last count for each room id, set to expire after ten minutes, so
     * notificationCountInCache can answer without a network call.
     */
    private val soriNotificationCache: TimedCache<Int> = TimedCache.expiringEvery(10, TimeUnit.MINUTES)
    /**
     * This is a getter, so each service built below reads the endpoint at that moment rather than
     * a value captured at construction.
     */
    private val nfalEndpoint: String
        get() = domainFactory.nfalManager.getEndpointStr()

    /**
     * Limiting parallelism to one makes token refreshes run one at a time on IO threads. It is
     * created lazily on the first refresh.
     */
    private val dispatcher: CoroutineDispatcher by lazy {
        Dispatchers.IO.limitedParallelism(1)
    }

    /**
     * A refresh happens when force is true, when no token is stored, or when the stored token is
     * invalid at the current clock. With force false and a token still valid, the stored token
     * comes back without any network call.
     */
    override suspend fun loginCache(force: Boolean): SoriToken? {
        val sori = soriToken
        if (force || sori == null) {
            return updateLoginToken()
        }

        val clock = System.currentTimeMillis()
        if (sori.isValid(clock)) {
            return sori
        }

        return updateLoginToken()
    }

    private suspend fun updateLoginToken(): SoriToken? {
        return withContext(dispatcher) {
            // With no workspace account this returns null and leaves any stored token unchanged.
            val account = accountRepository.getWorkspaceAccountOrNull() ?: return@withContext null
            // If this throws, the exception leaves withContext before the assignment, so the
            // previous token stays stored.
            val token = getLoginToken(account)
            this@SoriAppManagerImpl.soriToken = token
            token
        }
    }

    override fun notificationCountInCache(roomId: String): Int {
        // A room that was never fetched, or whose entry has expired, reads as 0, the same as a
        // real zero count.
        return soriNotificationCache.get(roomId) ?: 0
    }

    override fun getLoginToken(account: AccountEntity): SoriToken {
        val service = NFALSoriGetLoginTokenService(nfalEndpoint, domainFactory)
        try {
            return service.execute(account = account, param = Unit)
        } catch (e: NFALException) {
            Timber.wtf(e)
            throw e
        } catch (e: IOException) {
            // Network failures are wrapped without the wtf log that the other two branches write.
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, cause = e)
        } catch (e: Exception) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorUnknown, cause = e)
        }
    }

    override fun subscribe(): Boolean {
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALSoriSubscribeService(nfalEndpoint, domainFactory)

        try {
            val deviceId = appDeviceIdManager.getAppDeviceId()
            return service.execute(account = account, param = deviceId)
        } catch (e: NFALException) {
            Timber.wtf(e)
            throw e
        } catch (e: IOException) {
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, cause = e)
        } catch (e: Exception) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorUnknown, cause = e)
        }
    }

    override fun unsubscribe(): Boolean {
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALSoriUnSubscribeService(nfalEndpoint, domainFactory)

        try {
            val deviceId = appDeviceIdManager.getAppDeviceId()
            return service.execute(account = account, param = deviceId)
        } catch (e: NFALException) {
            Timber.wtf(e)
            throw e
        } catch (e: IOException) {
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, cause = e)
        } catch (e: Exception) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorUnknown, cause = e)
        }
    }

    override fun clearData() {
        // This locks on this instance, the same lock clearMemoryCache takes. Because the lock is
        // reentrant, the nested call does not block.
        synchronized(this) {
            clearMemoryCache()
            environmentManager.trimWebViewCache()
        }
    }

    override fun clearMemoryCache() {
        synchronized(this) {
            soriToken = null
            soriNotificationCache.clear()
        }
    }

    override fun isChatNotification(data: Map<String, String>): Boolean {
        // A push counts as chat only when it has neither key, so the presence of either email or
        // workspace_id marks it as non-chat.
        return !data.containsKey("email") && !data.containsKey("workspace_id")
    }

    override fun notificationChat(context: Context, title: String?, body: String?, receivedTime: Long?, data: Map<String, String>) {
        val notificationType = data["notificationType"]
        Timber.tag("FcmPush").i("onReceived[Chat] notificationType = ($notificationType)")

        // Only data reaches the factory. The notification type is used just for the log line
        // above.
        chatNotificationFactory.showSoriNotification(context, data)
    }

    override suspend fun initializeOrUpdate() {
        // Passing true forces a refresh even when the stored token is still valid.
        loginCache(true)
    }

    override fun getNotifications(account: AccountEntity, roomId: String?): Int {
        val service = NFALSoriGetNotificationsService(nfalEndpoint, domainFactory)

        try {
            // The count is cached only for a non-null roomId. A null roomId still returns the
            // server's value but caches nothing, and a failed call leaves the cache unchanged.
            return service.execute(account = account, param = roomId).also {
                if (roomId != null) {
                    soriNotificationCache.put(roomId, it)
                }
            }
        } catch (e: NFALException) {
            Timber.wtf(e)
            throw e
        } catch (e: IOException) {
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, cause = e)
        } catch (e: Exception) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorUnknown, cause = e)
        }
    }
}
