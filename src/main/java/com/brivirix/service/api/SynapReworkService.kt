/*
 * Rework variant that reaches both servers by full URL. Status checks go to a URL built by
 * viewServerUrl for the key. Attachment keys are POSTed to serverUrl.serverUrl through a gateway
 * API created at construction.
 */
package com.brivirix.service.api

import com.brivirix.service.model.AttachmentKeyRequest
import com.brivirix.service.model.AttachmentKeyResponse
import com.brivirix.service.model.GatewayServerUrl
import com.brivirix.service.model.StatusResponse
import com.brivirix.service.model.ViewServerUrl
import com.brivirix.service.network.RetrofitBuilder
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

class SynapReworkService(
    val serverUrl: GatewayServerUrl,
    val viewServerUrl: ViewServerUrl,
    viewService: SynapViewService
) :
    SynapAttachmentService(viewService) {
    val gatewayService: GatewayService =
        RetrofitBuilder.getReworkAttachment(serverUrl.toHostUrl(), serverUrl.isClearText())
            .create(GatewayService::class.java)

    override suspend fun checkStatus(
        service: SynapViewService,
        synapKey: String
    ): Response<StatusResponse> {
        return service.checkStatusByUrl(viewServerUrl.createStatusUrl(synapKey))
    }

    override suspend fun attachmentKey(requestParam: AttachmentKeyRequest):
            Response<AttachmentKeyResponse> {
        return gatewayService.attachmentKey(serverUrl.serverUrl, requestParam)
    }

    interface GatewayService {

        @POST
        suspend fun attachmentKey(
            @Url url: String,
            @Body requestParam: AttachmentKeyRequest
        ): Response<AttachmentKeyResponse>
    }
}
