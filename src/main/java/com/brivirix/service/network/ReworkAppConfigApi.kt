/*
 * Retrofit interface that POSTs an AppConfigRequest body to v1/provisioning/appconfig and hands
 * back the raw, unparsed response body.
 */
package com.brivirix.service.network

import com.brivirix.service.model.AppConfigRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ReworkAppConfigApi {
    @POST("v1/provisioning/appconfig")
    fun appConfigV2(@Body requestParam: AppConfigRequest): Call<ResponseBody>?
}
