/*
 * Base class for services that call a remote API, wrapping each subclass's executeInternal call in
 * shared failure handling. execute checks connectivity first and then calls executeInternal. On
 * AuthenticationFailedException it asks NFALRefreshTokenUpdater for a new token, stores it on the
 * account's hostAuthRecv and calls executeInternal once more. Biz-block and workspace-expire
 * exceptions are turned into NFALException, and saved accounts have their workspace marked
 * expired. createChat and createService build API clients that read the account's stored token,
 * attach it through an interceptor and use the certificate pinner from SSLPinningManager.
 */
package com.brivirix.service.api

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALBizBlockException
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.exception.NFALResponseCode
import com.brivirix.hd3.domain.exception.NFALWorkspaceExpireException
import com.brivirix.hd3.domain.manager.DeviceActivateManager
import com.brivirix.hd3.domain.manager.NetworkManager
import com.brivirix.hd3.domain.manager.SMIMEManager
import com.brivirix.hd3.domain.manager.SSLPinningManager
import com.brivirix.hd3.domain.model.workspace.WorkspaceActivate
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationFailedException
import com.brivirix.service.model.HeaderName
import com.brivirix.service.network.OfficeVaultApi
import com.brivirix.service.network.RetrofitBuilder
import com.brivirix.service.network.ReworkChatApi
import com.brivirix.service.network.ReworkServiceApi
import com.lansavik.foundation.session.BizGate
import okhttp3.Interceptor
import retrofit2.Response
import java.util.concurrent.locks.ReentrantLock
import timber.log.Timber

/**
 * Runs executeInternal behind a connectivity check, one token-refresh retry,
 * workspace-gate handling and, only when useRetry is set, one generic retry.
 */
abstract class NFALBaseService<P, R>(private val serviceUrl: String,
                                     val domainFactory: DomainFactory,
                                     private val useRetry: Boolean = false) {
    companion object {
        val lock = ReentrantLock()
    }

    private val networkManager: NetworkManager = domainFactory.networkManager

    private val sslPinningManager: SSLPinningManager = domainFactory.sslPinningManager

    private val deviceActiveManager: DeviceActivateManager = domainFactory.nfalManager.deviceActivateManager

    /**
     * Resolved from the factory on first access only, so subclasses that never touch S/MIME never
     * read it.
     */
    protected val smimeManager: SMIMEManager by lazy {
        domainFactory.smimeManager
    }

    /**
     * One execute call can invoke this twice (after a token refresh or the generic retry), so
     * implementations must tolerate being repeated.
     */
    protected abstract fun executeInternal(account: AccountEntity, params: P): R

    @Throws(NFALException::class)
    fun execute(account: AccountEntity, param: P): R {
        // update refresh token
        val nfalManager = domainFactory.nfalManager
        // Built before the connectivity check but only used in the authentication-failure branch.
        val callback = NFALRefreshTokenUpdater(account, nfalManager, domainFactory)

        val connected = networkManager.networkConnected
        // Fails fast with ErrorNetworkIssue before any request is attempted.
        if (!connected) {
            throw NFALException(NFALErrorCode.ErrorNetworkIssue)
        }

        // The specific catches must stay above the Exception catch or they would never match. An
        // exception thrown by a retry inside a catch block propagates to the caller and is not
        // caught again.
        return try {
            executeInternal(account, param)
        } catch (e: AuthenticationFailedException) {
            // update token and re-try
            val token = callback.updateToken()
            // A null token still leads to the retry, which then runs with the previously stored
            // token.
            if (token != null) {
                account.hostAuthRecv?.nfalToken = token
            }
            Timber.w("refresh token " + e.message)
            executeInternal(account, param)
        } catch (e: NFALBizBlockException) {
            // For office mail server vendors the block is reported to BizGate and rethrown as
            // ErrorBizBlock with a response code derived from e.code. Other vendors fall through
            // and treat it like a workspace expiry.
            if (domainFactory.vendor.isSupportOfficeMailServer()) {
                Timber.wtf("!!!! Biz Block ${e.code} !!!!, account:${account.emailAddress}")
                BizGate.report(e.code)
                throw NFALException(
                    NFALErrorCode.ErrorBizBlock,
                    e.message,
                    e,
                    NFALResponseCode.of(e.code)
                )
            }
            // Only saved accounts get the persisted workspace status changed.
            if (account.isSaved) {
                deviceActiveManager.updateWorkspaceStatus(WorkspaceActivate.Expire)
            }
            throw NFALException(NFALErrorCode.ErrorWorkspaceExpired, e.message, e)
        } catch (e: NFALWorkspaceExpireException) {
            Timber.wtf("!!!! Workspace Expire !!!!, account:${account.emailAddress}")
            if (account.isSaved) {
                deviceActiveManager.updateWorkspaceStatus(WorkspaceActivate.Expire)
            }
            throw NFALException(NFALErrorCode.ErrorWorkspaceExpired, e.message, e)
        } catch (e: Exception) {
            // When useRetry is false or the network dropped, the original exception is rethrown
            // unchanged. Otherwise exactly one more attempt is made.
            if (!useRetry || !networkManager.networkConnected) throw e
            Timber.wtf(e, "retry #1")
            executeInternal(account, param)
        }
    }

    private fun createAuthenticator(account: AccountEntity): Interceptor {
        val nfalManager = domainFactory.nfalManager
        val token = nfalManager.findNFALTokenOrNull(account)
        val workspaceId = token?.workspaceId?.toInt()
        val email = nfalManager.workspaceRepository.primaryEmail

        // An access token, a workspace id and a primary email are all required. If any one is
        // null, the method throws ErrorNoWorkspaceId.
        if (token?.pAccessToken != null && workspaceId != null && email != null) {
            val envManager = domainFactory.envManager
            val deviceIdManager = domainFactory.appDeviceIdManager
            return RetrofitBuilder.ChatApiInterceptor(token.pAccessToken!!,
                workspaceId,
                email,
                deviceIdManager.appDeviceId,
                envManager.appVersionCode(),
                envManager.productName
            )
        }

        throw NFALException(NFALErrorCode.ErrorNoWorkspaceId)
    }

    protected fun createChat(
        account: AccountEntity,
        nullSerialization: Boolean = false,
        networkInterceptor: Interceptor? = null
    ): ReworkChatApi {
        // Throws NFALException before any client is built when the authenticator cannot be
        // created.
        val authInterceptor = createAuthenticator(account)
        val pinner = sslPinningManager.certificatePinner
        return RetrofitBuilder.createChat(pinner, serviceUrl, nullSerialization, authInterceptor, networkInterceptor)
    }

    protected fun createVault(account: AccountEntity): OfficeVaultApi {
        return RetrofitBuilder.createOfficeVaultApi(serviceUrl)
    }

    protected fun createService(
        account: AccountEntity,
        headers: Map<HeaderName, String> = emptyMap()
    ): ReworkServiceApi {
        val nfalManager = domainFactory.nfalManager
        val token = nfalManager.findNFALTokenOrNull(account)
        // Unlike createChat, a missing access token does not fail here. The client is built
        // without an auth interceptor and the extra headers are dropped with it.
        val authInterceptor: Interceptor? = if (token?.pAccessToken != null) {
            RetrofitBuilder.AuthorizationWithHeadersInterceptor(
                token.pAccessToken!!,
                headers
            )
        } else {
            null
        }
        val pinner = sslPinningManager.certificatePinner
        return RetrofitBuilder.createService(pinner, serviceUrl, authInterceptor)
    }

    /**
     * Returns the exception rather than throwing it, so callers write "throw
     * throwNetworkIssue(response)". The HTTP code and message are kept in the
     * NxHttpResponseException cause.
     */
    protected fun throwNetworkIssue(response: Response<*>): Exception = NFALException(NFALErrorCode.ErrorNetworkIssue, response.toString(), NxHttpResponseException(response.code(), response.message()))
}
