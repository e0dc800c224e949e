/*
 * Looks up one workspace's name, icon URL and role over GraphQL for the given workspaceId,
 * blocking the caller until Apollo's callback answers. The stored access token builds the client,
 * Workspace_infoQuery is enqueued, and a single-count latch holds the calling thread until
 * onResponse or onFailure releases it. The callbacks report through returnValue and
 * returnException, which are read only after the latch opens. The latch also makes the callback
 * thread's writes visible to the waiting thread.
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
import com.lansavik.service.Workspace_infoQuery
import java.util.concurrent.CountDownLatch
import timber.log.Timber

class NFALGetWorkspaceInfo(account: AccountEntity, factory: DomainFactory)
    : NFALBaseGraphService<Int, Triple<String, String?, String>>(account, factory) {

    val store: WorkspaceRepository = factory.nfalManager.workspaceRepository

    /**
     * Returns Triple(name, iconUrl, role), where name and role are never null and iconUrl may be.
     */
    override fun execute(workspaceId: Int): Triple<String, String?, String> {
        logtree.logger.i("${account.emailAddress} : getWorkspaceInfo started")

        val info = nfalManager.findNFALToken(account)

        val accessToken = info.pAccessToken
        if (accessToken == null) {
            throw NFALException(errorCode = NFALErrorCode.ErrorInvalidRefreshToken)
        }
        val client = createClient(accessToken)
        val query = Workspace_infoQuery(workspaceId)
        val call = client.query(query)

        var returnValue: Triple<String, String?, String>? = null
        var returnException: Throwable? = null
        val countDownLatch = CountDownLatch(1)

        call.enqueue(object : ApolloCall.Callback<Workspace_infoQuery.Data>() {
            override fun onResponse(response: Response<Workspace_infoQuery.Data>) {
                try {
                    val me = response.data?.getWorkspaceInfo
                    if (me != null) {
                        // A missing name or role becomes an empty string, so a workspace with a
                        // null role and a null icon yields Triple(name, null, "").
                        returnValue = Triple(me.workspaceName ?: "", me.iconUrl, me.role ?: "")
                    } else {
                        // Errors reported inside a response leave returnValue null and surface
                        // later as AuthenticationFailedException.
                        Timber.w("failed workspaceInfo = ${response.errors}")
                    }
                } finally {
                    countDownLatch.countDown()
                }
            }

            override fun onFailure(e: ApolloException) {
                returnException = e
                countDownLatch.countDown()
            }
        })

        try {
            // There is no timeout here, so a callback that never fires keeps this thread blocked.
            countDownLatch.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            Thread.currentThread().interrupt()
        }

        try {
            // A transport failure from onFailure is thrown before the null-result check below.
            returnException?.let { throw it }
            val result = returnValue ?: throw AuthenticationFailedException("Error during getWorkspaceInfo", returnException)
            logtree.logger.i("${account.emailAddress} : getWorkspaceInfo has finished (success)")
            return result
        } catch (e: Exception) {
            logtree.logger.i("${account.emailAddress} : getWorkspaceInfo has finished (failed : ${e.message})")
            throw e
        }
    }
}
