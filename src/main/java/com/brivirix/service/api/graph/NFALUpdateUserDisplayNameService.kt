/*
 * Changes the account user's display name with a GraphQL mutation and blocks until the reply
 * comes. execute takes the access token from the stored token, enqueues the mutation, and waits on
 * a one-count latch that each callback releases. It returns the server's ok value, rethrows a
 * transport failure, or throws AuthenticationFailedException when no usable payload arrived. The
 * store field is set from the factory's workspace repository in the init block.
 */
package com.brivirix.service.api.graph

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.repository.WorkspaceRepository
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationFailedException
import com.brivirix.service.api.NFALBaseGraphService
import com.lansavik.service.Update_userMutation
import java.util.concurrent.CountDownLatch
import timber.log.Timber

class NFALUpdateUserDisplayNameService(
    account: AccountEntity,
    factory: DomainFactory
) : NFALBaseGraphService<String, Boolean>(account, factory) {

    /**
     * Assigned once, in the init block at the end of the class.
     */
    val store: WorkspaceRepository

    override fun execute(displayName: String): Boolean {
        logtree.logger.i("${account.emailAddress} : update displayName started")

        val graphToken = nfalManager.findNFALToken(account)

        val accessToken = graphToken.pAccessToken
            ?: throw NFALException(NFALErrorCode.ErrorInvalidRefreshToken)

        val apolloClient = createClient(accessToken)

        val updateUserOperation = Update_userMutation(displayName)
        val apolloCall = apolloClient.mutate(updateUserOperation)
        val waiter = CountDownLatch(1)
        // Holds only transport failures from onFailure; GraphQL errors on the response are not
        // examined.
        var throwable: ApolloException? = null
        var status: Boolean? = null

        apolloCall.enqueue(object : ApolloCall.Callback<Update_userMutation.Data>() {
            override fun onResponse(response: Response<Update_userMutation.Data?>) {
                try {
                    // Either missing level returns early; finally still releases the latch, and
                    // the null status leads to AuthenticationFailedException.
                    val data = response.data ?: return
                    val updateUser = data.updateUser ?: return
                    status = updateUser.ok
                    // Payload errors are logged, but ok alone decides the returned value.
                    if (updateUser.errors != null) {
                        Timber.w("failed update displayName  = ${updateUser.errors}")
                    }
                } finally {
                    waiter.countDown()
                }
            }

            override fun onFailure(e: ApolloException) {
                throwable = e
                waiter.countDown()
            }
        })

        try {
            // Waits with no timeout for one callback.
            waiter.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            Thread.currentThread().interrupt()
        }

        try {
            throwable?.let {
                throw it
            }
            // A false ok is returned to the caller, not thrown.
            status?.let {
                logtree.logger.i("${account.emailAddress} : update displayName has finished (success)")
                return it
            }
            // throwable is always null at this point, because a stored error was already thrown
            // above, so the exception carries no cause.
            throw AuthenticationFailedException("Error during update displayName", throwable)
        } catch (e: Exception) {
            // Logs and rethrows; the exception type is unchanged.
            logtree.logger.i("${account.emailAddress} : update displayName has finished (failed : ${e.message})")
            throw e
        }
    }

    init {
        store = factory.nfalManager.workspaceRepository
    }
}
