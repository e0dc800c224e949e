/*
 * Creates a signature on the server through a GraphQL mutation and returns its server id, turning
 * the asynchronous Apollo callback into a blocking call. execute converts the content, enforces a
 * size limit, enqueues the mutation, and then parks the calling thread on a single-count latch
 * that either callback releases. The callbacks hand back their outcome through two local
 * variables, an id or a transport exception, which are read only after the wait ends.
 */
package com.brivirix.service.api.signature

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.LimitedFileSizeException
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.signature.SignatureContentData
import com.brivirix.hd3.domain.model.signature.SignatureServerId
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationFailedException
import com.brivirix.service.api.NFALBaseGraphService
import com.lansavik.service.Create_signatureMutation
import java.util.concurrent.CountDownLatch
import timber.log.Timber

class NFALAddSignatureService(account: AccountEntity, factory: DomainFactory) :
        NFALBaseGraphService<NFALAddSignatureService.Param, SignatureServerId>(account, factory) {

    data class Param(val title: String, val content: SignatureContentData)

    override fun execute(params: Param): SignatureServerId {
        logtree.logger.i("${account.emailAddress} : create signature started")

        val nfalToken = nfalManager.findNFALToken(account)
        /**
         * A token without an access token fails with the invalid-refresh-token code before any
         * request is built.
         */
        val accessToken = nfalToken.pAccessToken ?: throw NFALException(NFALErrorCode.ErrorInvalidRefreshToken)
        val apolloClient: ApolloClient = createClient(accessToken)
        val newContent = factory.emlManager.convertSignatureContentDataTo(params.content)

        // Signature body may not exceed 512000 characters
        if (newContent.content.length > 512000) {
            // The limit applies to the converted content, so a body of 512000 characters passes
            // and one of 512001 throws with that length. This throw is outside the later catch, so
            // it is not logged as a finished failure.
            throw LimitedFileSizeException(newContent.content.length)
        }

        val mutation = Create_signatureMutation(params.title, newContent.content)
        val call = apolloClient.mutate(mutation)
        /**
         * With a count of one, whichever callback runs first releases the wait.
         */
        val waiter = CountDownLatch(1)

        /**
         * These are written on the callback thread and read after await; the latch makes those
         * writes visible here.
         */
        var addSignatureId: SignatureServerId? = null
        var apolloException: ApolloException? = null

        call.enqueue(object : ApolloCall.Callback<Create_signatureMutation.Data>() {
            override fun onResponse(response: Response<Create_signatureMutation.Data>) {
                try {
                    // A missing payload returns early, but the finally block still releases the
                    // latch and the id stays null.
                    val signature = response.data?.createSignature ?: return
                    // A blank or missing id is ignored, which leaves the result null.
                    signature.signature?.fragments?.signatureInfo?.id?.takeIf { it.isNotBlank() }?.let {
                        addSignatureId = SignatureServerId(it)
                    }

                    // Errors are only logged; the outcome depends solely on whether an id was
                    // captured above.
                    if (signature.errors != null) {
                        Timber.w("failed create signature = ${signature.errors}")
                        return
                    }
                } finally {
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
            // If the wait is interrupted, the interrupt flag is restored and execution continues
            // with whatever the callback has set so far, which may be nothing.
            Thread.currentThread().interrupt()
        }

        try {
            if (apolloException != null) {
                throw apolloException!!
            }

            addSignatureId?.let {
                logtree.logger.i("${account.emailAddress} : create signature has finished (success)")
                return it
            }

            // Reached when the request completed at transport level but produced no usable id.
            throw AuthenticationFailedException("Error during update create signature", apolloException)
        } catch (ae: Exception) {
            // Every exception thrown inside this block is logged here, including the one just
            // above, and then rethrown unchanged.
            logtree.logger.i("${account.emailAddress} : create signature has finished (failed : ${ae.message})")
            throw ae
        }
    }
}
