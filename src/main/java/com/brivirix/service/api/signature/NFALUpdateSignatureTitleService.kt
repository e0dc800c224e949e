/*
 * Sets a signature's title on the server through a GraphQL mutation authorised by the account's
 * access token, and turns Apollo's asynchronous callback into a blocking call. The callback writes
 * either the mutation's ok flag or the ApolloException into locals shared with the calling thread,
 * then releases a one-count latch; the caller reads them only after the latch opens. A recorded
 * failure is rethrown, a non-null flag is returned, and anything else becomes an
 * AuthenticationFailedException.
 */
package com.brivirix.service.api.signature

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.signature.SignatureServerId
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationFailedException
import com.brivirix.service.api.NFALBaseGraphService
import com.lansavik.service.Update_signature_titleMutation
import java.util.concurrent.CountDownLatch
import timber.log.Timber

class NFALUpdateSignatureTitleService(account: AccountEntity, factory: DomainFactory) : NFALBaseGraphService<NFALUpdateSignatureTitleService.Param, Boolean>(account, factory) {
    data class Param(val serverId: SignatureServerId, val title: String)

    override fun execute(params: Param): Boolean {
        logtree.logger.i("${account.emailAddress} : update signatureTitle started")

        val nfalToken = nfalManager.findNFALToken(account)
        /**
         * Without an access token the call fails here with ErrorInvalidRefreshToken, before any
         * client is built or request sent.
         */
        val token = nfalToken.pAccessToken ?: throw NFALException(NFALErrorCode.ErrorInvalidRefreshToken)
        val apolloClient = createClient(token)
        val mutation = Update_signature_titleMutation(params.serverId.id, Input.optional(params.title))
        val call = apolloClient.mutate(mutation)
        var result: Boolean? = null
        val waiter = CountDownLatch(1)
        var exception: ApolloException? = null

        call.enqueue(object : ApolloCall.Callback<Update_signature_titleMutation.Data>() {
            override fun onResponse(response: Response<Update_signature_titleMutation.Data>) {
                try {
                    // Missing data or a missing updateSignature leaves result null, which later
                    // turns into AuthenticationFailedException; the finally block still releases
                    // the latch on these early returns.
                    val data = response.data ?: return
                    val updateResponse = data.updateSignature ?: return
                    result = updateResponse.ok

                    // Reported errors are only logged, so the ok value set above is still what
                    // gets returned.
                    if (updateResponse.errors != null) {
                        Timber.w("failed update signature = " + updateResponse.errors)
                    }
                } finally {
                    waiter.countDown()
                }
            }

            override fun onFailure(e: ApolloException) {
                exception = e
                waiter.countDown()
            }
        })

        // Block until the callback has reported a result or a failure
        try {
            waiter.await();
        } catch (e: InterruptedException) {
            e.printStackTrace()
            // Restores the interrupt flag; execution then carries on with whatever the callback
            // had recorded, and a null result ends in the failure branch below.
            Thread.currentThread().interrupt()
        }

        try {
            // A transport failure from onFailure takes precedence over any result.
            if (exception != null) {
                throw exception!!
            }

            if (result != null) {
                logtree.logger.i("${account.emailAddress} : update signatureTitle has finished (success)")
                return result!!
            } else {
                throw AuthenticationFailedException("Error during update signatureTitle", exception)
            }
        } catch (e: Exception) {
            logtree.logger.i("${account.emailAddress} : update signatureTitle has finished (failed : ${e.message})")
            throw e
        }
    }
}
