/*
 * Obtains a fresh OAuth access token for an account by calling a GraphQL mutation and waiting for
 * its asynchronous answer. The flow matches the Graph variant, except that no scope input is sent
 * and the result is tagged TokenType.OAuth. A CountDownLatch turns the enqueued Apollo call into a
 * blocking one. The callback records a result or an exception in shared locals, which execute then
 * returns or rethrows.
 */
package com.brivirix.service.api.graph

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.oauth.AuthenticationResult
import com.brivirix.hd3.domain.oauth.NFAL
import com.brivirix.hd3.domain.oauth.TokenType
import com.brivirix.hd3.domain.platform.cypher.toSecureString
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationFailedException
import com.brivirix.service.api.NFALBaseGraphService
import com.brivirix.service.extension.throwError
import com.lansavik.service.Obtain_access_tokenMutation
import java.math.BigDecimal
import java.util.concurrent.CountDownLatch
import timber.log.Timber

class NFALRefreshProviderTokenService(account: AccountEntity, factory: DomainFactory)
    : NFALBaseGraphService<Unit?, AuthenticationResult>(account, factory) {

    override fun execute(params: Unit?): AuthenticationResult {
        logtree.logger.i("${account.emailAddress} : refreshProviderToken started")

        val nfalToken = nfalManager.findNFALToken(account)
        // Both checks run before the client is built, so a bad account never reaches the network.
        val email = account.emailAddress ?: throw NFALException(NFALErrorCode.ErrorInvalidAccount)
        val accessToken =
            nfalToken.pAccessToken ?: throw NFALException(NFALErrorCode.ErrorInvalidRefreshToken)
        // The client is authorised with the stored access token, not with the token being
        // requested.
        val client = createClient(accessToken)
        val (nfal, accountEmail) = createIdentity(account, email)
        val query = Obtain_access_tokenMutation(accountEmail, nfal)
        val call = client.mutate(query)
        // This is released exactly once by whichever callback runs. The latch also publishes the
        // locals written on the callback thread to this one.
        val waiter = CountDownLatch(1)
        var exception: Exception? = null
        var result: AuthenticationResult? = null

        call.enqueue(object : ApolloCall.Callback<Obtain_access_tokenMutation.Data>() {
            override fun onResponse(response: Response<Obtain_access_tokenMutation.Data>) {
                try {
                    // With no token in the response, the first error's extensions code is turned
                    // into an exception through throwError, and only when that code is a
                    // BigDecimal. Any other shape leaves exception null.
                    val token = response.data?.obtainAccessToken
                    if (token != null) {
                        // This is tagged OAuth, unlike the Graph variant. The expiry is computed
                        // locally with NFAL.createExpireTime.
                        result = AuthenticationResult(
                            TokenType.OAuth,
                            token.accessToken.toSecureString(),
                            null,
                            NFAL.createExpireTime(),
                            null,
                            null)
                    } else {
                        Timber.Forest.w("failed refresh provider = ${response.errors}")
                        with (response.errors) {
                            if (isNullOrEmpty().not()) {
                                val err = first()
                                @Suppress("UNCHECKED_CAST")
                                val extensions = err.customAttributes["extensions"] as? Map<String, Any>
                                extensions?.get("code")?.let {
                                    if (it is BigDecimal) {
                                        exception = it.throwError(err)
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    // The latch is counted down even if the body throws, so the waiting thread is
                    // never stuck.
                    waiter.countDown()
                }
            }

            override fun onFailure(e: ApolloException) {
                exception = e
                waiter.countDown()
            }
        })

        try {
            // This blocks without a time limit until a callback fires.
            waiter.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            // The interrupt is re-flagged, and the code falls through to the checks below with
            // possibly empty locals.
            Thread.currentThread().interrupt()
        }

        try {
            // A recorded exception takes precedence over any result.
            exception?.let {
                throw it
            }

            // When no result and no exception exist, for instance after an error with a
            // non-BigDecimal code, AuthenticationFailedException is thrown with a null cause.
            return result?.also {
               logtree.logger.i("${account.emailAddress} : refreshProviderToken has finished (success)")
            } ?: throw AuthenticationFailedException("Error during refresh provide token", exception)
        } catch (e: Exception) {
            logtree.logger.i("${account.emailAddress} : refreshProviderToken has finished (failed : ${e.message})")
            throw e
        }
    }
}
