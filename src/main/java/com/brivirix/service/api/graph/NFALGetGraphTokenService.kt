/*
 * Obtains a Graph-type access token by sending a value string and the scope from
 * NFALRefreshProviderGraphTokenService through a GraphQL mutation authorised with the caller's
 * access token. Unlike the services built on NFALBaseGraphService, it makes its own client from
 * the pinning manager and the manager's endpoint. execute blocks on a latch until a callback
 * fires. A successful response becomes an AuthenticationResult. An error whose extensions carry a
 * numeric code is turned by throwError into an exception that execute rethrows; any other outcome
 * ends in AuthenticationFailedException.
 */
package com.brivirix.service.api.graph

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.manager.NFALManager
import com.brivirix.hd3.domain.manager.SSLPinningManager
import com.brivirix.hd3.domain.model.nfal.NFALToken
import com.brivirix.hd3.domain.oauth.AuthenticationResult
import com.brivirix.hd3.domain.oauth.NFAL
import com.brivirix.hd3.domain.oauth.TokenType
import com.brivirix.hd3.domain.platform.cypher.toSecureString
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationFailedException
import com.brivirix.service.extension.throwError
import com.brivirix.service.network.RetrofitBuilder
import com.lansavik.service.Graph_obtain_access_tokenMutation
import java.math.BigDecimal
import java.util.concurrent.CountDownLatch
import timber.log.Timber

class NFALGetGraphTokenService(private val sslPinningManager: SSLPinningManager, private val nfalManager: NFALManager) {

    /**
     * Every request goes through the certificate pinner; a null or blank token means no
     * authorization interceptor is added.
     */
    private fun createClient(accessToken: String?): ApolloClient {
        return RetrofitBuilder.createGraphQL(sslPinningManager.certificatePinner,
            nfalManager.graphQLEndpoint(),
            if (accessToken.isNullOrBlank())
                null
            else
                RetrofitBuilder.AuthorizationInterceptor(accessToken))

    }

    fun execute(nfalValueStr: String, nfalToken: NFALToken): AuthenticationResult {
        // A missing access token fails before the client is built.
        val accessToken = nfalToken.pAccessToken ?: throw NFALException(NFALErrorCode.ErrorInvalidRefreshToken)

        val nfalValue = Input.optional(nfalValueStr)
        val client = createClient(accessToken)
        // The first input is sent as absent, and the value string and the scope as present.
        val mutation = Graph_obtain_access_tokenMutation(Input.absent(), nfalValue, Input.optional(NFALRefreshProviderGraphTokenService.msalScope))
        // the callback runs asynchronously, so wait for it before reading the result
        val countDownLatch = CountDownLatch(1)
        val call = client.mutate(mutation)

        var graphException: Exception? = null
        var authResult: AuthenticationResult? = null

        call.enqueue(object : ApolloCall.Callback<Graph_obtain_access_tokenMutation.Data>() {
            override fun onResponse(response: Response<Graph_obtain_access_tokenMutation.Data>) {
                try {
                    val refreshData = response.data
                    val obtainAccessToken = refreshData
                            ?.obtainAccessToken
                    if (obtainAccessToken != null) {
                        // The expiry comes from NFAL.createExpireTime, not from the response, and
                        // the token is wrapped with toSecureString.
                        authResult = AuthenticationResult(TokenType.MSGraph, obtainAccessToken.accessToken.toSecureString(), null, NFAL.createExpireTime(), null, null)
                    } else {
                        Timber.w("failed refresh provider [graph] = ${response.errors}")
                        // Process error
                        val errors = response.errors ?: return
                        if (errors.isNotEmpty()) {
                            // Only the first error is examined, and only a BigDecimal code is
                            // mapped; missing extensions or a code of another type fall through to
                            // AuthenticationFailedException.
                            val extensions = errors[0].customAttributes["extensions"]
                            if (extensions != null && extensions is Map<*, *>) {
                                val code = extensions["code"]
                                if (code != null && code is BigDecimal) {
                                    // The exception from throwError is stored rather than thrown,
                                    // so it surfaces on the calling thread after the wait.
                                    graphException = code.throwError(errors[0])
                                }
                            }
                        }
                    }
                } finally {
                    countDownLatch.countDown()
                }
            }

            override fun onFailure(e: ApolloException) {
                graphException = e
                countDownLatch.countDown()
            }
        })

        try {
            countDownLatch.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            // Restoring the interrupt flag lets callers see the interruption, though execute still
            // goes on to check the results.
            Thread.currentThread().interrupt()
        }

        try {
            if (graphException != null) {
                throw graphException as Exception
            }

            // At this point graphException is null, so a missing authResult throws
            // AuthenticationFailedException with a null cause.
            return authResult ?: throw AuthenticationFailedException("Error during refresh provide token [Graph]", graphException)

        } catch (e: Exception) {
            throw e
        }
    }
}
