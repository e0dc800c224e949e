/*
 * Retrofit suspend endpoints that fetch mailbox usage for a user ID and post an attachment key
 * request. Each returns the raw Response, so callers check status codes and error bodies
 * themselves.
 */
package com.brivirix.service.network

import com.brivirix.service.model.AttachmentKeyRequest
import com.brivirix.service.model.AttachmentKeyResponse
import com.brivirix.service.model.MailboxUsage
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface KolonServiceApi {
    @GET("mail-attach/api/getMailUsage/{userId}")
    suspend fun getMailUsage(@Path("userId") userId: String) : Response<MailboxUsage>

    @POST("mail-attach/api/change")
    suspend fun attachmentKey(@Body requestParam: AttachmentKeyRequest): Response<AttachmentKeyResponse>
}
