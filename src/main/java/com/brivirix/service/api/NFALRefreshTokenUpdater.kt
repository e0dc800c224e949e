/*
 * Refreshes an account's platform token at most once per observed token change, serialised across
 * all instances by one shared lock. updateToken calls NFALRefreshPlatformTokenService only when
 * forced or when the stored token still equals the one seen at construction; otherwise it returns
 * the token already stored. Access-denied failures start a shared one-minute cooldown, and re-auth
 * failures raise a sync auth error at most once per minute per account.
 */
package com.brivirix.service.api

import com.apollographql.apollo.exception.ApolloHttpException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.manager.NFALManager
import com.brivirix.hd3.domain.manager.SyncError
import com.brivirix.hd3.domain.model.eventbus.NotifySyncError
import com.brivirix.hd3.domain.model.nfal.NFALToken
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationRequiredException
import com.brivirix.service.api.graph.NFALRefreshPlatformTokenService
import java.net.HttpURLConnection
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import timber.log.Timber

class NFALRefreshTokenUpdater(
    private val account: AccountEntity,
    private val nfalManager: NFALManager,
    private val domainFactory: DomainFactory,
    private val force: Boolean = false,
) {
    private val hostAuthRepository = domainFactory.hostAuthRepository
    /**
     * Snapshot taken at construction; a different stored token later means another caller has
     * already refreshed.
     */
    private val oldAccessToken = nfalManager.findNFALTokenOrNull(account)?.pAccessToken

    fun updateToken(): NFALToken? {
        lock.withLock {
            val now = System.currentTimeMillis()
            // The cooldown lives in the companion object, so an access-denied failure for one
            // account blocks refreshes for every account until it ends.
            if (now < accessDeniedUntil) {
                Timber.i("${account.emailAddress} refreshPlatformToken skipped (access-denied cooldown)")
                throw lastAccessDenied ?: NFALException(NFALErrorCode.ErrorAccessDenied)
            }

            val hostAuth = hostAuthRepository.getHostAuthWithId(account.hostAuthKeyRecv)
            val newAccessToken = hostAuth?.nfalToken?.pAccessToken

            // Example: two callers built while the token was A queue on the lock; the first
            // refreshes it to B, the second reads B, finds A != B and returns B without a second
            // refresh.
            return if (force || (oldAccessToken == newAccessToken)) {
                val refreshTokenUpdater = NFALRefreshPlatformTokenService(account, domainFactory)
                try {
                    val token = refreshTokenUpdater.call()
                    // Success clears the cooldown and this account's notify entry, so a later
                    // failure is reported at once.
                    accessDeniedUntil = 0L
                    lastAccessDenied = null
                    reauthNotifiedUntil.remove(account.id)
                    token
                } catch (e: Exception) {
                    if (isAccessDenied(e)) {
                        // A failure at t=1000 ms blocks calls until t=61000 ms.
                        accessDeniedUntil = System.currentTimeMillis() + ACCESS_DENIED_COOLDOWN_MS
                        lastAccessDenied = e
                    }
                    if (isReauthRequired(e)) {
                        notifyReauthRequired()
                    }
                    throw e
                }
            } else {
                Timber.i("${account.emailAddress} refreshPlatformToken skipped")
                val updatedHostAuth = hostAuthRepository.getHostAuthWithId(account.hostAuthKeyRecv)
                updatedHostAuth?.nfalToken
            }
        }
    }

    private fun isAccessDenied(e: Exception): Boolean {
        return (e is NFALException && e.errorCode == NFALErrorCode.ErrorAccessDenied)
    }

    private fun isReauthRequired(e: Exception): Boolean {
        return (e is NFALException && e.errorCode == NFALErrorCode.ErrorAccessDenied)
            || (e is NFALException && e.errorCode == NFALErrorCode.ErrorInvalidRefreshToken)
            || (e is AuthenticationRequiredException)
            || (e is ApolloHttpException && e.code() == HttpURLConnection.HTTP_UNAUTHORIZED)
    }

    private fun notifyReauthRequired() {
        // Unsaved accounts never raise the auth sync error.
        if (!account.isSaved) return
        val now = System.currentTimeMillis()
        val lastNotified = reauthNotifiedUntil[account.id] ?: 0L
        if (now < lastNotified) return
        // Only reached from inside the lock in updateToken, which serialises access to this plain
        // HashMap.
        reauthNotifiedUntil[account.id] = now + REAUTH_NOTIFY_COOLDOWN_MS
        Timber.w("${account.emailAddress} refresh token expired → raise auth-error (re-auth)")
        domainFactory.appStateManager.raiseSyncError(SyncError(NotifySyncError.AuthError, account.id))
    }

    companion object {
        val lock = ReentrantLock()
        private const val ACCESS_DENIED_COOLDOWN_MS = 60_000L
        @Volatile
        private var accessDeniedUntil = 0L
        @Volatile
        private var lastAccessDenied: Exception? = null
        private const val REAUTH_NOTIFY_COOLDOWN_MS = 60_000L
        private val reauthNotifiedUntil = HashMap<Long, Long>()
    }
}
