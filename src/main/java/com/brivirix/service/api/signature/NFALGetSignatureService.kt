/*
 * Fetches one signature by its server id through a filtered GraphQL query and maps it into a
 * SignatureContent, blocking the caller until the Apollo callback fires. The filter carries only
 * the id. The response is walked edge by edge, and a latch released in both callbacks hands the
 * mapped content or the transport exception back to execute. A response with no usable edge yields
 * null instead of an error.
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
import com.brivirix.hd3.domain.model.signature.SignatureContent
import com.brivirix.hd3.domain.model.signature.SignatureMimeData
import com.brivirix.hd3.domain.model.signature.SignatureServerId
import com.brivirix.service.api.NFALBaseGraphService
import com.lansavik.service.Get_signature_with_filterQuery
import com.lansavik.service.type.UserSignatureFilter
import java.util.concurrent.CountDownLatch

class NFALGetSignatureService(account: AccountEntity, factory: DomainFactory) :
        NFALBaseGraphService<SignatureServerId, SignatureContent?>(account, factory) {

    override fun execute(params: SignatureServerId): SignatureContent? {
        logtree.logger.i("${account.emailAddress} : getSignature (item) started")
        val nfalToken = nfalManager.findNFALToken(account)
        val accessToken = nfalToken.pAccessToken ?: throw NFALException(NFALErrorCode.ErrorInvalidRefreshToken)

        val apolloClient: ApolloClient = createClient(accessToken)
        // Only the id field of the filter is set, wrapped as optional input.
        val query = Get_signature_with_filterQuery(
                Input.optional(UserSignatureFilter(
                        id = Input.optional(params.id)
                ))
        )
        val call = apolloClient.query(query)
        val waiter = CountDownLatch(1)

        var content: SignatureContent? = null
        // Declared as Exception, but it is only ever assigned from onFailure.
        var apolloException: Exception? = null

        call.enqueue(object : ApolloCall.Callback<Get_signature_with_filterQuery.Data>() {
            override fun onFailure(e: ApolloException) {
                apolloException = e
                waiter.countDown()
            }

            override fun onResponse(response: Response<Get_signature_with_filterQuery.Data>) {
                try {
                    response.data?.allUserSignatures?.let {
                        // Each edge that carries signature info overwrites content, so if several
                        // edges come back the last one wins. Edges without that info are skipped.
                        it.edges?.forEach { edge ->
                            edge?.node?.signature?.fragments?.signatureInfo?.let { signatureInfo ->
                                val isDefaultSignature = edge.node?.default_ ?: false
                                // A node whose default flag is missing counts as not default.
                                val serverId = SignatureServerId(signatureInfo.id)
                                val mimeData = SignatureMimeData(signatureInfo.content)
                                content = SignatureContent(
                                        serverId,
                                        mimeData,
                                        signatureInfo.title,
                                        isDefaultSignature)
                            }
                        }
                    }
                } finally {
                    // The latch is released on every path, including when data or the signature
                    // list is missing.
                    waiter.countDown()
                }
            }
        })

        try {
            waiter.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            // After an interrupt the flag is restored and execute returns whatever content has
            // been set so far, possibly null.
            Thread.currentThread().interrupt()
        }

        try {
            if (apolloException != null) {
                throw apolloException!!
            }

            // Returns null when nothing matched. GraphQL-level errors in the payload are not
            // inspected here.
            return content
        } catch (ae: Exception) {
            // Only failures are logged on exit; a successful fetch writes no finishing line.
            logtree.logger.i("${account.emailAddress} : getSignatures (item) has finished (failed : ${ae.message})")
            throw ae
        }
    }
}
