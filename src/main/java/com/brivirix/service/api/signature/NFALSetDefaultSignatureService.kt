/*
 * Marks one signature as default or not default through a GraphQL mutation, blocking until the
 * asynchronous call completes. execute reads the access token, enqueues the mutation and waits on
 * a one-count latch. The callbacks share two variables with execute: the failure exception and the
 * server's ok flag. After the wait, a stored exception is rethrown, and a set ok flag is returned
 * as is, even when it is false. A missing flag ends in AuthenticationFailedException, and each
 * failure path is logged before it propagates.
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
import com.lansavik.service.Set_default_signatureMutation
import java.util.concurrent.CountDownLatch
import timber.log.Timber

class NFALSetDefaultSignatureService(account: AccountEntity, factory: DomainFactory)
    : NFALBaseGraphService<NFALSetDefaultSignatureService.Param, Boolean>(account, factory) {
    override fun execute(params: Param): Boolean {
        logtree.logger.i("${account.emailAddress} : set default signature started")
        val accessToken = nfalManager.findNFALToken(account).pAccessToken
            ?: throw NFALException(NFALErrorCode.ErrorInvalidRefreshToken)

        val apolloClient = createClient(accessToken)
        // isDefault is wrapped as an optional input, so the given value is sent with the mutation.
        val mutationCall = apolloClient.mutate(
            Set_default_signatureMutation(params.signatureId.id, Input.optional(params.isDefault))
        )

        val waiter = CountDownLatch(1)
        var apolloException: ApolloException? = null
        var success: Boolean? = null

        mutationCall.enqueue(object : ApolloCall.Callback<Set_default_signatureMutation.Data>() {
            override fun onFailure(e: ApolloException) {
                apolloException = e
                waiter.countDown()
            }

            override fun onResponse(response: Response<Set_default_signatureMutation.Data>) {
                try {
                    val data = response.data ?: return
                    val result = data.defaultSignature ?: return
                    // ok is stored even when errors are present; the errors are only logged, so
                    // the caller sees just the ok value.
                    success = result.ok
                    if (result.errors != null) {
                        Timber.w("failed set default signature = ${result.errors}")
                    }
                } finally {
                    waiter.countDown()
                }
            }

        })


        try {
            waiter.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            // Restoring the interrupt flag lets callers notice it; if no callback has run yet,
            // success is null and the call ends in AuthenticationFailedException below.
            Thread.currentThread().interrupt()
        }

        try {
            apolloException?.apply {
                throw this
            }

            success?.let {
                logtree.logger.i("${account.emailAddress} : set default signature has finished (success)")
                return it
            }

            // This is reached when the response had no data or no defaultSignature result, so
            // success stayed null. apolloException is always null here, because a non-null one was
            // already thrown above.
            throw AuthenticationFailedException("Error during set default signature", apolloException)
        } catch (e: Exception) {
            logtree.logger.i("${account.emailAddress} : set default signature has finished (failed : ${e.message})")
            throw e
        }
    }

    /**
     * Input of execute: the server id of the signature and the default flag to send for it.
     */
    data class Param(val signatureId: SignatureServerId, val isDefault: Boolean)
}
