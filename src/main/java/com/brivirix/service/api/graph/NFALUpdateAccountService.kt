/*
 * Sends a GraphQL mutation that rewrites an account's server settings with an EWS URL, a port
 * taken from that URL and a fixed "ssl" encryption value. The calling thread blocks until the
 * answer arrives. execute checks the account address and access token, derives the identity pair,
 * builds an Apollo client and enqueues the mutation. A one-count latch released by either callback
 * joins the asynchronous reply back to the caller. After the wait, the recorded exception or ok
 * flag becomes the return value or a thrown exception.
 */
package com.brivirix.service.api.graph

import android.net.Uri
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationFailedException
import com.brivirix.service.api.NFALBaseGraphService
import com.lansavik.service.Update_accountMutation
import com.lansavik.service.type.UpdateAccountInput
import java.util.concurrent.CountDownLatch
import timber.log.Timber

class NFALUpdateAccountService(account: AccountEntity, factory: DomainFactory) : NFALBaseGraphService<NFALUpdateAccountService.Param, Boolean>(account, factory) {

    /**
     * ewsUrl is sent unchanged and is also parsed for the port.
     */
    data class Param(
        val ewsUrl: String,
        val useTrustAll: Boolean
    )

    private val accountRepository: AccountRepository = factory.accountRepository

    @Throws(Exception::class)
    override fun execute(params: Param): Boolean {
        logtree.logger.i("${account.emailAddress} : update device account started")

        val token = nfalManager.findNFALToken(account)
        // A null address stops the call with ErrorInvalidAccount before a client is created.
        val emailAddress = account.emailAddress ?: throw NFALException(NFALErrorCode.ErrorInvalidAccount)
        val (nfalAssertion, upn) = createIdentity(account, emailAddress)
        // Without an access token the call fails with ErrorInvalidRefreshToken and no request is
        // made.
        val accessToken = token.pAccessToken ?: throw NFALException(NFALErrorCode.ErrorInvalidRefreshToken)

        val apolloClient = createClient(accessToken)
        // Android's Uri gives -1 when the URL has no explicit port, so such a URL sends 443. A URL
        // whose host ends in :8443 sends 8443.
        val port = Uri.parse(params.ewsUrl).port

        // Only ewsUri, port and encryption are sent. Fields marked Input.absent() are left out
        // of the request entirely.
        val query =
            Update_accountMutation(
                upn,
                nfalAssertion,
                UpdateAccountInput(
                    ewsUri = Input.fromNullable(params.ewsUrl),
                    port = Input.fromNullable(if (port > 0) { port } else { 443 }),
                    encryption = Input.fromNullable("ssl")
                )
            )

        // The mutation is enqueued rather than executed, so its callbacks run off this thread
        // while execute waits below.
        val apolloCall = apolloClient.mutate(query)
        val waiter = CountDownLatch(1)
        var apolloException: ApolloException? = null

        // Stays null if no updateAccount payload arrives or the wait ends before any callback
        // runs.
        var result: Boolean? = null
        apolloCall.enqueue(object : ApolloCall.Callback<Update_accountMutation.Data>() {
            override fun onResponse(response: Response<Update_accountMutation.Data>) {
                try {
                    // An empty payload skips setting result, but finally still counts the latch
                    // down so await returns.
                    val updateAccount = response.data?.updateAccount ?: return
                    result = updateAccount.ok
                    if (updateAccount.errors != null) {
                        // Errors in the payload are only logged. The ok value decides the outcome.
                        Timber.w("failed update account  = ${updateAccount.errors}")
                    }
                } finally {
                    waiter.countDown()
                }
            }

            override fun onFailure(e: ApolloException) {
                apolloException = e
                waiter.countDown()
            }

        })

        // Block until the asynchronous mutation has answered
        try {
            waiter.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            // The interrupt flag is set again for callers. Execution continues with whatever
            // result has been recorded.
            Thread.currentThread().interrupt()
        }

        try {
            // A transport ApolloException is rethrown first. Otherwise a non-null ok is returned
            // directly from execute, even when it is false. With neither,
            // AuthenticationFailedException is thrown.
            throw apolloException ?: result?.let {
                logtree.logger.i("${account.emailAddress} : update account has finished (success)")
                return it
            } ?: AuthenticationFailedException("Error during update account", apolloException)
        } catch (e: Exception) {
            // Reached only by thrown exceptions, since the non-local return skips this block. Each
            // one is logged with its message and rethrown unchanged.
            logtree.logger.i("${account.emailAddress} : update account has finished (failed : ${e.message})")
            throw e
        }
    }
}
