/*
 * Shared base for GraphQL services: subclasses implement execute, and callers go through invoke,
 * which maps transport and server failures onto NFALException. createClient builds an Apollo
 * client with the shared certificate pinner and an optional bearer token, and createIdentity
 * builds the identity inputs a query sends. Biz-block signals may arrive directly, wrapped in an
 * IOException, or inside an ApolloException's cause chain, and all three paths end in handleBiz. A
 * 401 triggers at most one token refresh and one retry, and workspace expiry marks a saved
 * account's workspace as expired before throwing.
 */
package com.brivirix.service.api

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Input
import com.apollographql.apollo.exception.ApolloException
import com.apollographql.apollo.exception.ApolloHttpException
import com.brivirix.hd3.LogTimberTree
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALBizBlockException
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.exception.NFALResponseCode
import com.brivirix.hd3.domain.exception.NFALWorkspaceExpireException
import com.brivirix.hd3.domain.manager.DeviceActivateManager
import com.brivirix.hd3.domain.manager.NFALManager
import com.brivirix.hd3.domain.manager.SSLPinningManager
import com.brivirix.hd3.domain.model.workspace.WorkspaceActivate
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.repository.HostAuthRepository
import com.brivirix.service.api.graph.NFALRefreshPlatformTokenService
import com.brivirix.service.model.NFALEmailAddress
import com.brivirix.service.network.NFALBizBlockIOException
import com.brivirix.service.network.RetrofitBuilder
import com.lansavik.foundation.session.BizGate
import java.io.IOException
import java.net.HttpURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import timber.log.Timber

/**
 * GraphQL 기반 NFAL 서비스들의 공통 기반.
 *
 * - SSL Pinning 실패는 약한 핀닝으로 재시도하지 않고 그대로 던진다.
 * - 401 은 토큰 갱신 후 재시도, 494 는 workspace 만료 처리.
 * - biz block 예외는 [handleBiz] 로 위임.
 */
abstract class NFALBaseGraphService<P, R>(
    val account: AccountEntity,
    val factory: DomainFactory
) {
    private val accountRepository: AccountRepository = factory.accountRepository
    private val sslPinningManager: SSLPinningManager = factory.sslPinningManager
    private val deviceActiveManager: DeviceActivateManager = factory.nfalManager.deviceActivateManager

    protected val logtree = LogTimberTree("NFAL", account.id)
    protected val nfalManager: NFALManager = factory.nfalManager
    protected val accountRepo: AccountRepository = factory.accountRepository
    protected val hostAuthRepo: HostAuthRepository = factory.hostAuthRepository

    /**
     * Exceptions rethrown from the inner catch still reach the outer catch clauses, so an
     * ApolloHttpException first passes the biz-block check and is then handled by its status code.
     */
    operator fun invoke(params: P): R {
        val refreshTokenUpdater = NFALRefreshTokenUpdater(account, nfalManager, factory)

        try {
            try {
                return execute(params)
            } catch (e: ApolloException) {
                // OkHttp 예외가 ApolloException 의 cause 로 감싸져 들어온다.
                val unverify = e.cause
                // Pinning failures are rethrown as is, with no fallback; being an IOException,
                // this one then passes through the outer IOException clause before leaving.
                if (unverify is SSLPeerUnverifiedException) {
                    throw unverify
                }
                val bizIo = findBizIO(e)
                if (bizIo != null) handleBiz(bizIo.code)
                throw e
            }
        } catch (e: NFALBizBlockException) {
            handleBiz(e.code)
        } catch (e: IOException) {
            // 인터셉터가 던진 [NFALBizBlockIOException] 을 cause 체인에서 찾는다.
            val bizIo = findBizIO(e)
            if (bizIo != null) handleBiz(bizIo.code)
            throw e
        } catch (e: NFALWorkspaceExpireException) {
            Timber.wtf("!!!! Workspace Expire !!!!, account:" + account.emailAddress)
            // 저장된 경우만 expire 처리.
            if (account.isSaved) {
                deviceActiveManager.updateWorkspaceStatus(WorkspaceActivate.Expire)
            }
            throw NFALException(NFALErrorCode.ErrorWorkspaceExpired, e.message, e)
        } catch (e: ApolloHttpException) {
            when (e.code()) {
                HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    // 토큰 갱신 서비스 자신이 아니면 토큰을 갱신한 뒤 한 번 재시도한다.
                    if (this !is NFALRefreshPlatformTokenService) {
                        refreshTokenUpdater.updateToken()?.let {
                            account.hostAuthRecv?.nfalToken = it
                        }
                    }
                    Timber.wtf(e, "retry #1")
                    // This second call is outside the try, so any failure from it, including
                    // another 401, propagates to the caller unchanged.
                    return execute(params)
                }
                // 494 is handled exactly like NFALWorkspaceExpireException.
                494 -> {
                    Timber.wtf("!!!! Workspace Expire !!!!, account:" + account.emailAddress + ", message:" + e.message())
                    if (account.isSaved) {
                        deviceActiveManager.updateWorkspaceStatus(WorkspaceActivate.Expire)
                    }
                    throw NFALException(NFALErrorCode.ErrorWorkspaceExpired, e.message, e)
                }
                else -> {
                    throw e
                }
            }
        }
    }

    /**
     * Office 메일 서버를 지원하는 벤더는 [BizGate] 에 보고 후 `ErrorBizBlock` 으로,
     * 그 외에는 workspace 만료(`ErrorWorkspaceExpired`)로 변환해 던진다.
     */
    protected fun handleBiz(code: Int): Nothing {
        // Both branches always throw, so callers can use this as the last statement of a catch.
        if (factory.vendor.isSupportOfficeMailServer) {
            Timber.wtf("!!!! Biz Block $code !!!!, account:" + account.emailAddress)
            BizGate.report(code)
            throw NFALException(
                NFALErrorCode.ErrorBizBlock,
                "biz block $code", null,
                NFALResponseCode.of(code)
            )
        }
        if (account.isSaved) {
            deviceActiveManager.updateWorkspaceStatus(WorkspaceActivate.Expire)
        }
        throw NFALException(NFALErrorCode.ErrorWorkspaceExpired, "biz fallback expire($code)")
    }

    /**
     * A direct NFALBizBlockException wins; otherwise its cause chain is searched. Null means
     * neither holds, and a null input gives null.
     */
    protected fun bizCodeOrNull(e: Throwable?): Int? =
        (e as? NFALBizBlockException)?.code
            ?: findBizIO(e)?.code

    /**
     * cause 체인(최대 10단계)에서 [NFALBizBlockIOException] 을 찾는다.
     */
    private fun findBizIO(t: Throwable?): NFALBizBlockIOException? {
        var cur: Throwable? = t
        var depth = 0
        // The depth cap bounds the walk even if causes form a cycle. Because t itself is depth 0,
        // an NFALBizBlockIOException eleven links down (depth 10) is not found.
        while (cur != null && depth < 10) {
            if (cur is NFALBizBlockIOException) return cur
            cur = cur.cause
            depth++
        }
        return null
    }

    protected abstract fun execute(params: P): R

    protected fun createClient(accessToken: String?): ApolloClient {
        val certificatePinner = sslPinningManager.certificatePinner
        val url = nfalManager.graphQLEndpoint()
        // A null, empty or blank token yields a client with no authorization interceptor.
        val tokenInterceptor = if (accessToken != null && accessToken.isNotBlank()) {
            RetrofitBuilder.AuthorizationInterceptor(accessToken)
        } else {
            null
        }
        return RetrofitBuilder.createGraphQL(certificatePinner, url, tokenInterceptor)
    }

    protected fun createIdentity(account: AccountEntity, email: String): Identity {
        // A positive ownerAccountKey marks a delegated account. Its address is then paired with
        // the owner's address, falling back to the account itself when no owner is found.
        val delegated = account.ownerAccountKey > 0
        val owner = accountRepository.findOwnerAccount(account)
            ?: account // owner 를 찾을 수 없는 경우 현재 계정을 owner 로 사용

        val emailAddress = if (delegated) {
            NFALEmailAddress(email, owner.emailAddress)
        } else {
            NFALEmailAddress(email, null)
        }

        val nfalValue = Input.optional(account.nfalValue)
        // The email is only sent when nfalValue is null or empty; otherwise it is left absent.
        val accountEmail =
            if (account.nfalValue.isNullOrEmpty()) Input.fromNullable(emailAddress.toBuild()) else Input.absent()

        return Identity(nfalValue, accountEmail)
    }

    /**
     * Pair of GraphQL inputs identifying the account in a request.
     */
    data class Identity(
        val nfalValue: Input<String>,
        val accountEmail: Input<String>
    )
}
