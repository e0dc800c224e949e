/*
 * Asks the server, through a GraphQL mutation, for a new Graph access token for one account and
 * returns it as an AuthenticationResult. execute reads the stored token, builds the identity and
 * the Apollo client from the base service, and enqueues the mutation with the scope list. It then
 * blocks the calling thread on a latch until one of the callbacks fires. The callback leaves
 * either a result or an exception in locals: an exception is rethrown, a result is returned, and
 * having neither ends in AuthenticationFailedException.
 */
package com.brivirix.service.api.graph

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Input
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
import com.lansavik.service.Graph_obtain_access_tokenMutation
import java.math.BigDecimal
import java.util.concurrent.CountDownLatch
import timber.log.Timber

class NFALRefreshProviderGraphTokenService(account: AccountEntity, factory: DomainFactory)
    : NFALBaseGraphService<Unit?, AuthenticationResult>(account, factory) {

    companion object {
        /**
         * Sent as the optional scopes input of each token request this class makes.
         */
        val msalScope = listOf(
            "https://graph.microsoft.com/Mail.ReadWrite",
            "https://graph.microsoft.com/Files.ReadWrite",
            "https://graph.microsoft.com/OnlineMeetings.ReadWrite",
            "https://graph.microsoft.com/User.Read"
        )
    }

    override fun execute(params: Unit?): AuthenticationResult {
        logtree.logger.i("${account.emailAddress} : refreshGraphProviderToken started")

        val nfalToken = nfalManager.findNFALToken(account)
        // A missing email or stored access token fails fast with NFALException, before any network
        // call is made.
        val email = account.emailAddress ?: throw NFALException(NFALErrorCode.ErrorInvalidAccount)
        val accessToken =
            nfalToken.pAccessToken ?: throw NFALException(NFALErrorCode.ErrorInvalidRefreshToken)

        val (nfal, accountEmail) = createIdentity(account, email)
        val client = createClient(accessToken)
        val query = Graph_obtain_access_tokenMutation(
            accountEmail,
            nfal,
            Input.optional(msalScope)
        )

        val call = client.mutate(query)
        // A count of one, so the first countDown from either callback releases await below. Writes
        // to exception and result made before countDown are visible to this thread once await
        // returns.
        val waiter = CountDownLatch(1)
        var exception: Exception? = null
        var result: AuthenticationResult? = null

        call.enqueue(object : ApolloCall.Callback<Graph_obtain_access_tokenMutation.Data>() {
            override fun onResponse(response: Response<Graph_obtain_access_tokenMutation.Data>) {
                try {
                    // A null token means the server answered without usable data. Only the first
                    // error is inspected, and only an extensions code that is a BigDecimal becomes
                    // the exception.
                    val token = response.data?.obtainAccessToken
                    if (token != null) {
                        // The expiry comes from NFAL.createExpireTime, not from the response, and
                        // the remaining slots are left null.
                        result = AuthenticationResult(
                            TokenType.MSGraph,
                            token.accessToken.toSecureString(),
                            null,
                            NFAL.createExpireTime(),
                            null,
                            null)
                    } else {
                        Timber.Forest.w("failed refresh provider [graph] = ${response.errors}")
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
                    // Placed in finally so the latch opens even if building the result or reading
                    // errors throws; otherwise await would block forever.
                    waiter.countDown()
                }
            }

            override fun onFailure(e: ApolloException) {
                exception = e
                waiter.countDown()
            }
        })

        try {
            // There is no timeout: the thread waits until a callback counts down.
            waiter.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            // This restores the interrupt flag, and execution then goes on with whatever result
            // and exception hold. Both may still be null, which leads to
            // AuthenticationFailedException.
            Thread.currentThread().interrupt()
        }

        try {
            exception?.let {
                throw it
            }

            // For example, a response carrying a token yields a result, so the success line is
            // logged. Errors whose code is not a BigDecimal leave both locals null, so
            // AuthenticationFailedException is thrown with a null cause.
            return result?.also {
               logtree.logger.i("${account.emailAddress} : refreshProviderToken has finished [Graph] (success)")
            } ?: throw AuthenticationFailedException("Error during refresh provide token [Graph]", exception)
        } catch (e: Exception) {
            // Each failure, including the exceptions thrown just above, is logged and rethrown
            // unchanged.
            logtree.logger.i("${account.emailAddress} : refreshProviderToken has finished[Graph] (failed : ${e.message})")
            throw e
        }
    }
}
