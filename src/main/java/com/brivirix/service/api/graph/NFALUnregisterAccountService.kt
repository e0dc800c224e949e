/*
 * Tells the server, through a GraphQL mutation, to unregister an account for this device, and
 * returns the server's ok flag. The mutation is enqueued, and execute blocks on a latch until the
 * callback stores a Boolean result or an ApolloException. Errors listed inside a successful
 * response are only logged, so the returned flag alone reports the outcome.
 */
package com.brivirix.service.api.graph

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationFailedException
import com.brivirix.service.api.NFALBaseGraphService
import com.lansavik.service.Unregister_accountMutation
import java.util.concurrent.CountDownLatch
import timber.log.Timber

class NFALUnregisterAccountService(account: AccountEntity, factory: DomainFactory)
    : NFALBaseGraphService<Unit?, Boolean>(account, factory) {

    private val accountRepository: AccountRepository = factory.accountRepository

    override fun execute(params: Unit?): Boolean {
        logtree.logger.i("${account.emailAddress} : unregister account started")

        val nfalToken = nfalManager.findNFALToken(account)
        // The app's device id is sent with the mutation, so the server knows which device's
        // registration to remove.
        val deviceId = factory.appDeviceIdManager.appDeviceId
        val email = account.emailAddress ?: throw NFALException(NFALErrorCode.ErrorInvalidAccount)
        val (nfal, accountEmail) = createIdentity(account, email)
        val accessToken =
            nfalToken.pAccessToken ?: throw NFALException(NFALErrorCode.ErrorInvalidRefreshToken)
        val client = createClient(accessToken)
        val query = Unregister_accountMutation(accountEmail, nfal, deviceId)
        val call = client.mutate(query)
        // A single count: the one callback that fires releases await. Values it writes before
        // countDown are visible after await returns.
        val waiter = CountDownLatch(1)
        var exception: ApolloException? = null
        var result: Boolean? = null

        call.enqueue(object : ApolloCall.Callback<Unregister_accountMutation.Data>() {
            override fun onResponse(response: Response<Unregister_accountMutation.Data>) {
                try {
                    // The early return still runs the finally block, so the latch is released.
                    // result then stays null, which ends in AuthenticationFailedException below.
                    val data = response.data?.unregister ?: return
                    // Whatever ok holds is returned as is, so a false flag is returned rather than
                    // thrown.
                    result = data.ok
                    data.errors?.let {
                        Timber.w("failed unregister = $it")
                    }
                } finally {
                    // This releases the waiting thread on every exit from the try block, including
                    // the early return and any exception.
                    waiter.countDown()
                }
            }

            override fun onFailure(e: ApolloException) {
                exception = e
                waiter.countDown()
            }
        })

        try {
            // There is no timeout; on interruption the flag is restored and the checks below still
            // run.
            waiter.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            Thread.currentThread().interrupt()
        }

        try {
            // A transport failure from onFailure is rethrown before the result is considered.
            exception?.let {
                throw it
            }

            return result?.also {
                logtree.logger.i("${account.emailAddress} : unregister account has finished (success)")
            } ?: throw AuthenticationFailedException("Error during unregister account", exception)
        } catch (e: Exception) {
            // Failures are logged with their message and rethrown unchanged.
            logtree.logger.i("${account.emailAddress} : unregister account has finished (failed : ${e.message}")
            throw e
        }
    }
}
