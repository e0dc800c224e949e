/*
 * Deletes one or more signatures on the server in a single GraphQL mutation and returns the
 * server's ok flag, blocking the caller until the Apollo callback answers. The request is built
 * from the list of ids and enqueued. It is then awaited on a latch that either the success or the
 * failure callback releases. The result or the transport exception comes back through local
 * variables that are read after the wait.
 */
package com.brivirix.service.api.signature

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.ApolloClient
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
import com.lansavik.service.Delete_signatureMutation
import java.util.concurrent.CountDownLatch
import timber.log.Timber

class NFALDeleteSignatureService(account: AccountEntity, factory: DomainFactory) :
        NFALBaseGraphService<List<SignatureServerId>, Boolean>(account, factory) {

    override fun execute(params: List<SignatureServerId>): Boolean {
        logtree.logger.i("${account.emailAddress} : delete signature started")

        val nfalToken = nfalManager.findNFALToken(account)
        val accessToken = nfalToken.pAccessToken ?: throw NFALException(NFALErrorCode.ErrorInvalidRefreshToken)
        val apolloClient: ApolloClient = createClient(accessToken)
        // All ids go into one mutation as strings. An empty list is not short-circuited and is
        // sent as-is.
        val mutation = Delete_signatureMutation(Input.optional(params.map { it.id }))
        val call = apolloClient.mutate(mutation)
        val waiter = CountDownLatch(1)

        var result: Boolean? = null
        var apolloException: ApolloException? = null

        call.enqueue(object : ApolloCall.Callback<Delete_signatureMutation.Data>() {
            override fun onResponse(response: Response<Delete_signatureMutation.Data>) {
                try {
                    val signature = response.data?.deleteSignature ?: return
                    // The server's ok value becomes the result even when errors are also present,
                    // so a false ok is returned to the caller instead of thrown.
                    result = signature.ok

                    if (signature.errors != null) {
                        Timber.w("failed delete signature = ${signature.errors}")
                        return
                    }
                } finally {
                    // This runs on every path, including the early return for a missing payload,
                    // so await is never left waiting on a response that has already arrived.
                    waiter.countDown()
                }
            }

            override fun onFailure(re: ApolloException) {
                apolloException = re
                waiter.countDown()
            }
        })

        try {
            waiter.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            // After an interrupt the flag is restored and the checks below run on whatever state
            // the callback has set, possibly none.
            Thread.currentThread().interrupt()
        }

        try {
            if (apolloException != null) {
                throw apolloException!!
            }

            result?.let {
                logtree.logger.i("${account.emailAddress} : delete signature has finished (success)")
                return it
            }

            // Reached when no ok value arrived, for example because the payload was missing.
            throw AuthenticationFailedException("Error during delete signature", apolloException)
        } catch (ae: Exception) {
            // Transport and missing-result failures are both logged with their message and
            // rethrown unchanged.
            logtree.logger.i("${account.emailAddress} : delete signature has finished (failed : ${ae.message})")
            throw ae
        }

    }
}
