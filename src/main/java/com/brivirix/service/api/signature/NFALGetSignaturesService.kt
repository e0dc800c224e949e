/*
 * Fetches the account's signatures through a GraphQL query and returns them as a list, blocking
 * the calling thread until the asynchronous call finishes. execute reads the stored access token,
 * builds a client, enqueues the query and waits on a one-count latch that both callbacks release.
 * The success callback fills a shared list and the failure callback stores the exception. After
 * the wait, any stored exception is logged and rethrown; otherwise the list is returned.
 */
package com.brivirix.service.api.signature

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.exception.ApolloException
import com.apollographql.apollo.api.Response
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.signature.SignatureContent
import com.brivirix.hd3.domain.model.signature.SignatureMimeData
import com.brivirix.hd3.domain.model.signature.SignatureServerId
import com.brivirix.service.api.NFALBaseGraphService
import com.lansavik.service.Get_signaturesQuery
import java.util.concurrent.CountDownLatch

class NFALGetSignaturesService(account: AccountEntity, factory: DomainFactory)
    : NFALBaseGraphService<Unit, List<SignatureContent>>(account, factory) {
    override fun execute(params: Unit): List<SignatureContent> {
        logtree.logger.i("${account.emailAddress} : getSignatures started")

        // A missing access token is reported as an invalid refresh token before any network call
        // is made.
        val accessToken = nfalManager.findNFALToken(account).pAccessToken
            ?: throw NFALException(NFALErrorCode.ErrorInvalidRefreshToken)
        val apolloClient = createClient(accessToken)
        val queryCall = apolloClient.query(
            Get_signaturesQuery()
        )

        // The count is one, so a single countDown from either callback releases execute.
        val waiter = CountDownLatch(1)
        var apolloException: ApolloException? = null

        val signatures = mutableListOf<SignatureContent>()

        queryCall.enqueue(object : ApolloCall.Callback<Get_signaturesQuery.Data>() {
            override fun onFailure(e: ApolloException) {
                apolloException = e
                waiter.countDown()
            }

            override fun onResponse(response: Response<Get_signaturesQuery.Data>) {
                try {
                    // If any level of the response is null, the list stays empty and the finally
                    // block still releases the latch, so the caller gets an empty list rather than
                    // an error.
                    val data = response.data ?: return
                    val allUserSignatures = data.allUserSignatures ?: return
                    val edges = allUserSignatures.edges ?: return
                    for (edge in edges) {
                        // Edges with no signature fragment are skipped, and a missing default flag
                        // counts as false.
                        val fragment = edge?.node?.signature?.fragments?.signatureInfo
                        val isDefault = edge?.node?.default_ ?: false
                        fragment?.let {
                            val signature = SignatureContent(
                                SignatureServerId(it.id),
                                SignatureMimeData(it.content),
                                it.title,
                                isDefault
                            )
                            signatures.add(signature)
                        }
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
            Thread.currentThread().interrupt()
        }

        try {
            apolloException?.apply {
                throw this
            }
        } catch (e: Exception) {
            logtree.logger.i("${account.emailAddress} : getSignatures has finished (failed : ${e.message})")
            throw e
        }

        return signatures
    }
}
