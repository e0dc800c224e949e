/*
 * Sends a GraphQL mutation that updates one account's device entry, setting its active flag and an
 * optional folder list, and blocks the calling thread until the server answers. execute collects
 * the stored token, the app device id and the identity pair, builds an Apollo client from the
 * access token, and enqueues the mutation. Either callback releases a one-count latch. After the
 * wait, the recorded exception or ok flag is turned into a return value or a thrown exception.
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
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationFailedException
import com.brivirix.service.api.NFALBaseGraphService
import com.lansavik.service.Update_account_deviceMutation
import com.lansavik.service.type.AccountDeviceInput
import java.util.concurrent.CountDownLatch
import timber.log.Timber

class NFALUpdateAccountDeviceService(account: AccountEntity, factory: DomainFactory)
    : NFALBaseGraphService<NFALUpdateAccountDeviceService.Param, Boolean>(account, factory) {

    /**
     * active is always sent in the request; folderList may be null or empty.
     */
    data class Param(
        val active: Boolean,
        val folderList: List<String>?
    )

    @Throws(Exception::class)
    override fun execute(params: Param): Boolean {
        logtree.logger.i("${account.emailAddress} : update device account started")

        val token = nfalManager.findNFALToken(account)
        val deviceUuid =factory.appDeviceIdManager.appDeviceId
        /**
         * A missing address fails with ErrorInvalidAccount before any client is built or request
         * is sent.
         */
        val emailAddress = account.emailAddress ?: throw NFALException(NFALErrorCode.ErrorInvalidAccount)
        val (nfalAssertion, upn) = createIdentity(account, emailAddress)
        /**
         * A token with no access value ends the call with ErrorInvalidRefreshToken, before any
         * network traffic.
         */
        val accessToken = token.pAccessToken ?: throw NFALException(NFALErrorCode.ErrorInvalidRefreshToken)

        val apolloClient = createClient(accessToken)
        /**
         * For example, null or emptyList() give Input.absent(), so the field is dropped from the
         * request, while listOf("Inbox") is sent as given.
         */
        val folderList = if (params.folderList.isNullOrEmpty()) Input.absent()  else Input.fromNullable(params.folderList)

        val query =
            Update_account_deviceMutation(
                upn,
                nfalAssertion,
                deviceUuid,
                Input.fromNullable(AccountDeviceInput(Input.fromNullable(params.active), folderList))
            )

        val apolloCall = apolloClient.mutate(query)
        val waiter = CountDownLatch(1)
        var apolloException: ApolloException? = null

        /**
         * Written on Apollo's callback thread and read after await. It stays null when the
         * response has no updateAccountdevice payload.
         */
        var result: Boolean? = null
        apolloCall.enqueue(object : ApolloCall.Callback<Update_account_deviceMutation.Data>() {
            override fun onResponse(response: Response<Update_account_deviceMutation.Data>) {
                try {
                    // A missing payload returns early without setting result, but the finally
                    // block still releases the latch so the caller is not left waiting.
                    val accountDevice = response.data?.updateAccountdevice ?: return
                    result = accountDevice.ok
                    if (accountDevice.errors != null) {
                        // Server-reported errors are only logged, and ok is still used as the
                        // result.
                        Timber.w("failed update device account = ${accountDevice.errors}")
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
            // After an interrupt the flag is restored and execution goes on. If no callback has
            // run yet, result is null and the call ends in AuthenticationFailedException.
            Thread.currentThread().interrupt()
        }

        try {
            // Checks run in this order: a transport ApolloException is rethrown first. Otherwise a
            // non-null ok, true or false, is logged and returned straight out of execute.
            // Otherwise AuthenticationFailedException is thrown.
            throw apolloException ?: result?.let {
                logtree.logger.i("${account.emailAddress} : update device account has finished (success)")
                return it
            } ?: AuthenticationFailedException("Error during update device account", apolloException)
        } catch (e: Exception) {
            // Only thrown paths reach this point, because the return inside let leaves execute
            // without an exception. The failure is logged and the same exception is rethrown.
            logtree.logger.i("${account.emailAddress} : update device account has finished (failed : ${e.message})")
            throw e
        }
    }
}
