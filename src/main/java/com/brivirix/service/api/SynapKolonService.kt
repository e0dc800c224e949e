/*
 * Kolon variant: status checks use the view server's fixed status path, and attachment-key
 * requests go to the Kolon gateway API.
 */
package com.brivirix.service.api

import com.brivirix.service.model.AttachmentKeyRequest
import com.brivirix.service.model.AttachmentKeyResponse
import com.brivirix.service.model.StatusResponse
import com.brivirix.service.network.KolonServiceApi
import retrofit2.Response

class SynapKolonService(
    val gatewayService: KolonServiceApi,
    val viewService: SynapViewService
) : SynapAttachmentService(viewService) {

    /**
     * Calls the service argument, which the base class supplies as the same viewService instance.
     */
    override suspend fun checkStatus(
        service: SynapViewService,
        synapKey: String
    ): Response<StatusResponse> = service.checkStatus(synapKey)

    override suspend fun attachmentKey(requestParam: AttachmentKeyRequest):
            Response<AttachmentKeyResponse> = gatewayService.attachmentKey(requestParam)
}
