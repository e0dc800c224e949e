/*
 * Sends a device-update GraphQL mutation for one account and turns Apollo's asynchronous reply
 * into a blocking call. execute builds a DeviceInput from the UpdateDevice model plus the OS
 * release and app version. It reads the access token and workspace id from the account's stored
 * token and enqueues the mutation on a client built with that token. The callback stores the
 * status, the activation state or an error in local variables and releases a one-count latch. The
 * calling thread waits on that latch, then rethrows the stored error, returns the result, or
 * throws an update-device NFALException.
 */
package com.brivirix.service.api.graph

import android.os.Build
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.manager.EnvironmentManager
import com.brivirix.hd3.domain.model.DeviceActivateStatus
import com.brivirix.hd3.domain.model.UpdateDevice
import com.brivirix.hd3.domain.model.UpdateDeviceResult
import com.brivirix.service.api.NFALBaseGraphService
import com.brivirix.service.extension.throwError
import com.lansavik.service.Update_deviceMutation
import com.lansavik.service.type.DeviceInput
import java.math.BigDecimal
import java.util.concurrent.CountDownLatch
import timber.log.Timber

class NFALUpdateDeviceService(account: AccountEntity, factory: DomainFactory) :
    NFALBaseGraphService<UpdateDevice, UpdateDeviceResult>(account, factory) {
    private val envManager: EnvironmentManager = factory.envManager

    override fun execute(device: UpdateDevice): UpdateDeviceResult {
        logtree.logger.i("${account.emailAddress} : updateDevice started")
        val type = device.type
        val deviceData = DeviceInput(
            deviceUuid = Input.optional(device.deviceUUID),
            fcmToken = Input.optional(device.fcmToken),
            os = Input.optional(device.os),
            type = Input.optional(type),
            name = Input.optional(device.deviceName),
            osVersion = Input.optional(Build.VERSION.RELEASE),
            appVersion = Input.optional(envManager.appVersion())
        )

        val graphToken = nfalManager.findNFALToken(account)
        val workspaceId = graphToken.workspaceId
        // A null workspace id is sent as an optional null value instead of failing here.
        val intWorkspaceId = Input.optional(workspaceId?.toInt())

        // Without an access token the call fails at once, before any client is built.
        val accessToken = graphToken.pAccessToken
            ?: throw NFALException(NFALErrorCode.ErrorInvalidRefreshToken)

        val apolloClient = createClient(accessToken)

        // When no old UUID is given, the current UUID identifies the record, so the device is
        // updated in place.
        val oldDeviceId = device.oldDeviceUUID ?: device.deviceUUID

        val updateDeviceOperation = Update_deviceMutation(
            oldDeviceId,
            intWorkspaceId,
            Input.fromNullable(deviceData)
        )

        val apolloCall = apolloClient.mutate(updateDeviceOperation)
        // The latch starts at one, and each callback counts it down, so await returns after the
        // first reply.
        val waiter = CountDownLatch(1)
        // These three locals are written on the callback thread and read after await; the latch
        // makes the writes visible to the waiting thread.
        var throwable: Exception? = null
        var status: Boolean? = null
        var deviceActiveStatus: DeviceActivateStatus? = null

        apolloCall.enqueue(object : ApolloCall.Callback<Update_deviceMutation.Data>() {
            override fun onResponse(response: Response<Update_deviceMutation.Data?>) {
                try {
                    // Errors inside the payload are only logged; if data is present, the call
                    // still counts as answered.
                    if (response.data?.updateDevice?.errors != null) {
                        Timber.w("failed update device = ${response.data?.updateDevice?.errors}")
                    }

                    val data = response.data?.updateDevice
                    if (data != null) {
                        status = data.ok
                        // A null or false active flag maps to Deactivate.
                        deviceActiveStatus = if (data.active == true) {
                            DeviceActivateStatus.Activate
                        } else {
                            DeviceActivateStatus.Deactivate
                        }
                    } else {
                        // With no payload, only the first GraphQL error is checked. A BigDecimal
                        // under extensions.code becomes the exception to rethrow; any other shape
                        // leaves status null, which leads to the generic error below.
                        val errors = response.errors
                        if (!errors.isNullOrEmpty()) {
                            val error = errors[0]
                            val value = error.customAttributes["extensions"]
                            if (value is Map<*, *>) {
                                val errorCode = value["code"]
                                if (errorCode != null && errorCode is BigDecimal) {
                                    throwable = errorCode.throwError(error)
                                }
                            }
                        }
                    }
                } finally {
                    // Counting down in finally keeps the caller from waiting forever if reading
                    // the response throws.
                    waiter.countDown()
                }
            }

            override fun onFailure(e: ApolloException) {
                throwable = e
                waiter.countDown()
            }
        })

        try {
            // Blocks with no timeout until a callback fires.
            waiter.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            // Restores the interrupt flag. Execution then goes on with whatever the callback
            // stored, which is usually nothing, and that ends in the generic error.
            Thread.currentThread().interrupt()
        }

        try {
            // A stored error takes precedence over any status.
            throwable?.let {
                throw it
            }
            status?.let {
                logtree.logger.i("${account.emailAddress} : updateDevice has finished (success)")
                // A false ok is still returned as a result, not thrown.
                return UpdateDeviceResult(it, deviceActiveStatus)
            }
            throw NFALException(NFALErrorCode.ErrorUpdateDevice, "Error during updateDevice")
        } catch (e: Exception) {
            logtree.logger.i("${account.emailAddress} : updateDevice has finished (failed : ${e.message})")
            throw e
        }
    }
}
