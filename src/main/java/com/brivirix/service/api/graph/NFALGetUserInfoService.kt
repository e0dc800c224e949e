/*
 * Fetches the signed-in user's profile over GraphQL and returns it as an NFALUserInfo, making
 * Apollo's asynchronous callback into a blocking result. execute reads the stored access token,
 * enqueues Get_userQuery and parks the calling thread on a one-count latch that either callback
 * releases. The callbacks pass their outcome back through two local variables, which are read only
 * after the latch opens. A transport failure is rethrown, and a response with no user becomes
 * AuthenticationFailedException.
 */
package com.brivirix.service.api.graph

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.nfal.NFALUserInfo
import com.brivirix.hd3.domain.repository.WorkspaceRepository
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationFailedException
import com.brivirix.service.api.NFALBaseGraphService
import com.lansavik.service.Get_userQuery
import java.util.concurrent.CountDownLatch
import timber.log.Timber

class NFALGetUserInfoService(account: AccountEntity, factory: DomainFactory)
    : NFALBaseGraphService<Unit, NFALUserInfo>(account, factory) {
    val store: WorkspaceRepository = factory.nfalManager.workspaceRepository

    override fun execute(param: Unit): NFALUserInfo {
        logtree.logger.i("${account.emailAddress} : getUserInfo started")

        val info = nfalManager.findNFALToken(account)
        val accessToken = info.pAccessToken
        // A missing access token fails fast with ErrorInvalidRefreshToken before any request is
        // built.
        if (accessToken == null) {
            throw NFALException(errorCode = NFALErrorCode.ErrorInvalidRefreshToken)
        }
        val client = createClient(accessToken)
        val query = Get_userQuery()
        val call = client.query(query)

        var returnValue: NFALUserInfo? = null
        var returnException: Throwable? = null
        val countDownLatch = CountDownLatch(1)

        call.enqueue(object : ApolloCall.Callback<Get_userQuery.Data>() {
            override fun onResponse(response: Response<Get_userQuery.Data>) {
                // countDown sits in finally so the waiting thread is released even when building
                // NFALUserInfo throws.
                try {
                    val me = response.data?.me
                    if (me != null) {
                        returnValue = NFALUserInfo(me.id, me.email, me.displayName, me.avatarUrl, me.suggestion)
                    } else {
                        // GraphQL errors arrive here with null data rather than through onFailure,
                        // so returnValue stays null and execute later throws
                        // AuthenticationFailedException.
                        Timber.w("failed userInfo = ${response.errors}")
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
            countDownLatch.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            Thread.currentThread().interrupt()
        }

        try {
            returnException?.let { throw it }
            val result = returnValue ?: throw AuthenticationFailedException("Error during getUserInfo", returnException)
            logtree.logger.i("${account.emailAddress} : getUserInfo has finished (success)")
            return result
        } catch (e: Exception) {
            logtree.logger.i("${account.emailAddress} : getUserInfo has finished (failed : ${e.message})")
            throw e
        }
    }
}
