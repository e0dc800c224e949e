/*
 * Re-registers this app's device with the account's workspace by a GraphQL mutation and blocks
 * until the reply comes. execute reads the access token and workspace id from the stored token and
 * the device id from the app device id manager. It sends the mutation with its flag set to true
 * and waits on a one-count latch released by the callback. It returns the server's ok value,
 * rethrows a transport failure, or throws an update-device NFALException if no payload came back.
 */
package com.brivirix.service.api.graph

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.service.api.NFALBaseGraphService
import com.lansavik.service.Update_user_workspace_deviceMutation
import java.util.concurrent.CountDownLatch
import timber.log.Timber

class NFALUpdateUserAccountDeviceService(
    account: AccountEntity,
    factory: DomainFactory
) : NFALBaseGraphService<Unit?, Boolean>(account, factory) {
    override fun execute(params: Unit?): Boolean {
        logtree.logger.i("${account.emailAddress} : Update User AccountDevice started")

        val graphToken = nfalManager.findNFALToken(account)
        val deviceUuid = factory.appDeviceIdManager.getAppDeviceId()

        // A missing access token fails before any request is made.
        val accessToken = graphToken.pAccessToken
            ?: throw NFALException(NFALErrorCode.ErrorInvalidRefreshToken)

        val workspaceId = graphToken.workspaceId
        val intWorkspaceId = Input.optional<Int?>(workspaceId?.toInt())

        val apolloClient = createClient(accessToken)

        val updateDeviceOperation = Update_user_workspace_deviceMutation(
            intWorkspaceId,
            deviceUuid,
            true
        )

        val apolloCall = apolloClient.mutate(updateDeviceOperation)
        val waiter = CountDownLatch(1)
        // Only transport failures are stored here; GraphQL errors in response.errors are not
        // examined.
        var throwable: ApolloException? = null
        var status: Boolean? = null

        apolloCall.enqueue(object :
            ApolloCall.Callback<Update_user_workspace_deviceMutation.Data>() {
            override fun onResponse(response: Response<Update_user_workspace_deviceMutation.Data?>) {
                try {
                    // Returning inside try still runs finally, so the latch is released; status
                    // stays null and the call ends in the update-device error.
                    val data = response.data?.updateUserworkspacedevice ?: return
                    status = data.ok
                    // Payload errors are only logged; ok decides the result.
                    if (data.errors != null) {
                        Timber.w("failed re-register device = ${data.errors}")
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
            // Waits with no timeout; an interrupt skips the wait and the code goes on with
            // whatever was recorded.
            waiter.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            Thread.currentThread().interrupt()
        }

        try {
            throwable?.let {
                throw it
            }
            status?.let {
                logtree.logger.i("${account.emailAddress} : re-register device has finished (success)")
                // ok is returned as is, so false reaches the caller as a normal result.
                return it
            }
            throw NFALException(NFALErrorCode.ErrorUpdateDevice, "Error during re-register device")
        } catch (e: Exception) {
            logtree.logger.i("${account.emailAddress} : re-register device has finished (failed : ${e.message})")
            throw e
        }
    }
}
