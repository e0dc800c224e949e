/*
 * Base for Synap document services that check whether a key is valid and request attachment keys.
 * Subclasses decide how the status and attachment-key calls are made. checkSynapKeyValid passes
 * the view service given at construction to checkStatus. The companion factories build the Kolon
 * or Rework variant over Retrofit.
 */
package com.brivirix.service.api

import com.brivirix.service.model.AttachmentKeyRequest
import com.brivirix.service.model.AttachmentKeyResponse
import com.brivirix.service.model.GatewayServerUrl
import com.brivirix.service.model.StatusResponse
import com.brivirix.service.model.ViewServerUrl
import com.brivirix.service.network.KolonServiceApi
import com.brivirix.service.network.RetrofitBuilder
import retrofit2.Response
import retrofit2.http.Body

abstract class SynapAttachmentService(
    private val synapViewService: SynapViewService
) {

    abstract suspend fun checkStatus(
        service: SynapViewService,
        synapKey: String
    ): Response<StatusResponse>

    abstract suspend fun attachmentKey(@Body requestParam: AttachmentKeyRequest): Response<AttachmentKeyResponse>

    /**
     * Returns true only when the status call succeeds and the body's id is present and not blank.
     * A failed status, null body, null id, empty id or whitespace id all return false. Exceptions
     * thrown by checkStatus are not caught here.
     */
    suspend fun checkSynapKeyValid(synapKey: String) : Boolean {
        val statusResponse = checkStatus(synapViewService, synapKey)
        if (statusResponse.isSuccessful) {
            val response = statusResponse.body()
            val sequence: String? = response?.id
            return sequence?.isBlank() == false
        } else {
            return false
        }
    }

    companion object {
        /**
         * Both Kolon APIs are built with getKolonApi from the plain server URLs.
         */
        fun kolonService(serverUrl: GatewayServerUrl, viewServerUrl: ViewServerUrl): SynapAttachmentService {
            return SynapKolonService(
                RetrofitBuilder.getKolonApi(serverUrl.serverUrl).create(KolonServiceApi::class.java),
                RetrofitBuilder.getKolonApi(viewServerUrl.serverUrl).create(SynapViewService::class.java))
        }

        /**
         * Only the view API is built here; SynapReworkService creates its own gateway API from
         * serverUrl.
         */
        fun reworkService(serverUrl: GatewayServerUrl, viewServerUrl: ViewServerUrl): SynapAttachmentService {
            return SynapReworkService(serverUrl, viewServerUrl,
                RetrofitBuilder.getReworkAttachment(viewServerUrl.toHostUrl(), viewServerUrl.isClearText()).create(SynapViewService::class.java))
        }
    }
}
