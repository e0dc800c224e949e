/*
 * Exchanges the stored refresh token for a new platform token through a GraphQL mutation, saves
 * the result to the workspace repository and returns it. execute builds the client from the
 * refresh token, enqueues Refresh_tokenMutation and blocks on a one-count latch for at most
 * REFRESH_TIMEOUT_SECONDS. Response errors carrying a numeric code, and HTTP 402 or 403 failures,
 * are turned into typed exceptions. Before anything is rethrown, any biz code found in the failure
 * is passed to handleBiz. A timeout or interrupt cancels the call and reports
 * AuthenticationFailedException.
 */
package com.brivirix.service.api.graph

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.apollographql.apollo.exception.ApolloHttpException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.nfal.NFALToken
import com.brivirix.hd3.domain.repository.WorkspaceRepository
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationFailedException
import com.brivirix.service.api.NFALBaseGraphService
import com.brivirix.service.extension.throwError
import com.lansavik.service.Refresh_tokenMutation
import java.math.BigDecimal
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import timber.log.Timber

class NFALRefreshPlatformTokenService(
    account: AccountEntity,
    factory: DomainFactory
) : NFALBaseGraphService<Unit, NFALToken>(account, factory) {

    val store: WorkspaceRepository = factory.nfalManager.workspaceRepository

    /**
     * Shorthand for execute with no parameters.
     */
    fun call(): NFALToken {
        return execute(Unit)
    }

    override fun execute(params: Unit): NFALToken {
        logtree.logger.i("${account.emailAddress} : refreshPlatformToken started")

        val info = nfalManager.findNFALToken(account)
        val refreshToken = info.pRefreshToken
        if (refreshToken == null) {
            throw NFALException(errorCode = NFALErrorCode.ErrorInvalidRefreshToken)
        }
        // The client is authorised with the refresh token, not the access token the other graph
        // services use.
        val client = createClient(refreshToken)
        val mutation = Refresh_tokenMutation()
        val call = client.mutate(mutation)

        var returnValue: NFALToken? = null
        var returnException: Throwable? = null
        val countDownLatch = CountDownLatch(1)

        call.enqueue(object : ApolloCall.Callback<Refresh_tokenMutation.Data>() {
            override fun onResponse(response: Response<Refresh_tokenMutation.Data>) {
                try {
                    val token = response.data?.refreshToken
                    if (token != null) {
                        // Expiry is an absolute epoch-millisecond time: with refreshExpiresIn 3600
                        // and now at 1,000,000, it is 1,000,000 + 3,600,000 = 4,600,000.
                        val expiredTime = System.currentTimeMillis() + token.refreshExpiresIn * 1000L
                        // Only when isConnectDev is true does the refresh token from the response
                        // replace the stored one. Otherwise the old refresh token is kept, and
                        // only the access token and expiry change.
                        val tokenRefresh = if (nfalManager.isConnectDev()) {
                            NFALToken(token.token, token.refreshToken, expiredTime, info.workspaceId, info.loginInfo, info.value)
                        } else {
                            NFALToken(token.token, info.pRefreshToken, expiredTime, info.workspaceId, info.loginInfo, info.value)
                        }

                        // The token is persisted inside the callback, before the waiting thread is
                        // released.
                        store.updateNFALToken(tokenRefresh)

                        returnValue = tokenRefresh
                    } else {
                        Timber.w("failed refreshToken = ${response.errors}")

                        // With no error list this returns early. The finally block still releases
                        // the latch, and the null returnValue later becomes
                        // AuthenticationFailedException.
                        val errors = response.errors ?: return
                        if (errors.isNotEmpty()) {
                            // Only the first error is inspected, and only a BigDecimal code in its
                            // extensions map is converted by throwError into returnException.
                            val error = errors[0]
                            val extension = error.customAttributes["extensions"]
                            if (extension is Map<*, *>) {
                                val errorCode = extension["code"]
                                if (errorCode is BigDecimal) {
                                    returnException = errorCode.throwError(error)
                                }
                            }
                        }
                    }
                } finally {
                    countDownLatch.countDown()
                }
            }

            override fun onFailure(e: ApolloException) {
                val httpException = e as? ApolloHttpException
                // httpCode is null for failures that are not HTTP errors, and those fall through
                // to the else branch unchanged.
                val httpCode = httpException?.code()
                Timber.i("[ReauthDbg][biz] refreshPlatformToken onFailure httpCode=$httpCode")
                // HTTP 402 and 403 are mapped to their NFAL error codes
                returnException = when {
                    httpException != null && httpException.code() == 402 ->
                        NFALException(errorCode = NFALErrorCode.ErrorAccessDenied, cause = e)
                    httpException != null && httpException.code() == 403 ->
                        NFALException(errorCode = NFALErrorCode.ErrorChangedEnterpriseSrv, cause = e)
                    else -> e
                }
                countDownLatch.countDown()
            }
        })

        try {
            // If no callback fires within the limit, the call is cancelled and the outcome is
            // reported as a timeout.
            if (!countDownLatch.await(REFRESH_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                call.cancel()
                returnException = AuthenticationFailedException("Timed out while refreshing platform token")
            }
        } catch (e: InterruptedException) {
            // The interrupt flag is restored so callers up the stack can still see it, and the
            // in-flight call is cancelled.
            Thread.currentThread().interrupt()
            call.cancel()
            returnException = AuthenticationFailedException("Interrupted while refreshing platform token", e)
        }

        try {
            // handleBiz runs before the exception is rethrown, and is skipped only when
            // bizCodeOrNull yields no code, as on success.
            val bizCode = bizCodeOrNull(returnException)
            if (bizCode != null) {
                handleBiz(bizCode)
            }
            returnException?.let { throw it }
            val value = returnValue ?: throw AuthenticationFailedException("Error during refresh platform token", returnException)
            logtree.logger.i("${account.emailAddress} : refreshPlatformToken has finished (success)")
            return value
        } catch (e: Exception) {
            logtree.logger.i("${account.emailAddress} : refreshPlatformToken has finished (failed : ${e.message})")
            throw e
        }
    }

    companion object {
        /**
         * Upper bound, in seconds, on how long execute blocks waiting for the mutation.
         */
        private const val REFRESH_TIMEOUT_SECONDS = 60L
    }
}
