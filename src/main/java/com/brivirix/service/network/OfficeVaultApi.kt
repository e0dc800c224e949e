/*
 * Retrofit endpoint that posts an OfficeVaultRequest and returns a server-sent-event stream.
 * @Streaming leaves the body unbuffered, so the caller must read and close the ResponseBody.
 */
package com.brivirix.service.network

import com.brivirix.service.model.OfficeVaultRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Streaming

interface OfficeVaultApi {
    /**
     * Office Vault SSE stream.
     */
    @Streaming
    @Headers("Accept: text/event-stream")
    @POST("api/v1/ssequery/stream")
    fun stream(@Body requestParam: OfficeVaultRequest): Call<ResponseBody>
}
