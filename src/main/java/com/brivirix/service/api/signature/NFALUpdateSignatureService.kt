/*
 * Updates a signature's title and content on the server through a GraphQL mutation and reports the
 * server's ok flag. execute first reads the access token and converts the content data with the
 * eml manager, rejecting oversize content before any request is made. It then enqueues the
 * mutation and blocks on a one-count latch released by either callback. The callbacks share the
 * failure exception and the ok flag with execute. A stored exception is rethrown, a set flag is
 * returned, and a missing flag becomes AuthenticationFailedException, with each failure logged.
 */
package com.brivirix.service.api.signature

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Input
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
import com.lansavik.service.Update_signatureMutation
import java.util.concurrent.CountDownLatch
import timber.log.Timber

class NFALUpdateSignatureService(account: AccountEntity, factory: DomainFactory)
    : NFALBaseGraphService<NFALUpdateSignatureService.Param, Boolean>(account, factory) {
    override fun execute(params: Param): Boolean {
        logtree.logger.i("${account.emailAddress} : update signature started")
        val accessToken = nfalManager.findNFALToken(account).pAccessToken
            ?: throw NFALException(NFALErrorCode.ErrorInvalidRefreshToken)

        val apolloClient = createClient(accessToken)

        // The size check applies to the converted content, which is also what gets sent, not to
        // the raw params.content.
        val signatureContent = factory.emlManager.convertSignatureContentDataTo(params.content)
        // At the boundary, a length of 512000 passes and 512001 throws, with the length carried in
        // the exception.
        if (signatureContent.content.length > 512000) {
            // Limit to 500kb
            throw LimitedFileSizeException(signatureContent.content.length)
        }

        val mutationCall = apolloClient.mutate(
            Update_signatureMutation(
                params.serverId.id,
                Input.optional(params.title),
                Input.optional(signatureContent.content)
            )
        )

        val waiter = CountDownLatch(1)
        var apolloException: ApolloException? = null
        var success: Boolean? = null

        mutationCall.enqueue(object : ApolloCall.Callback<Update_signatureMutation.Data>() {
            override fun onFailure(e: ApolloException) {
                apolloException = e
                waiter.countDown()
            }

            override fun onResponse(response: Response<Update_signatureMutation.Data>) {
                try {
                    val data = response.data ?: return
                    val result = data.updateSignature ?: return
                    // errors does not change the result; it is only logged, and ok is returned as
                    // given.
                    success = result.ok
                    if (result.errors != null) {
                        Timber.w("failed update signature = ${result.errors}")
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
            // If the thread is interrupted before a callback runs, success remains null, so
            // execution falls through to the AuthenticationFailedException.
            Thread.currentThread().interrupt()
        }

        try {
            apolloException?.apply {
                throw this
            }

            success?.let {
                logtree.logger.i("${account.emailAddress} : update signature has finished (success)")
                return it
            }

            // This is reached when the response had no data or no updateSignature result.
            // apolloException is always null here, since a non-null one was already thrown.
            throw AuthenticationFailedException("Error during update signature", apolloException)
        } catch (e: Exception) {
            logtree.logger.i("${account.emailAddress} : update signature has finished (failed : ${e.message})")
            throw e
        }
    }

    /**
     * title and content are both sent on every update, each wrapped as an optional input.
     */
    data class Param(val serverId: SignatureServerId, val title: String, val content: SignatureContentData)
}
