/*
 * Holds the autodiscover environment query values and forwards autodiscover and app-config calls
 * to the v2 methods of the given Retrofit services. baseUrl is only read by callers; the env and
 * app values are passed into autodiscover.
 */
package com.brivirix.service.manager

import com.brivirix.hd3.domain.ReworkSpec
import com.brivirix.service.model.AppConfigRequest
import com.brivirix.service.model.ReworkApiBase
import com.brivirix.service.model.ReworkAutoDiscoverUrl
import com.brivirix.service.network.ReworkAppConfigApi
import com.brivirix.service.network.ReworkAutodiscoverApi
import okhttp3.ResponseBody
import retrofit2.Call

@ReworkSpec("Rework 서버와 통신하는 Spec 정의")
internal class ServerApi(val baseUrl: String, val env: String?, val app: String?) {

    fun autodiscover(service: ReworkAutodiscoverApi,
                     email: String): Call<ReworkApiBase<ReworkAutoDiscoverUrl>>? {
        return service.autodiscoverV2(email, env, app)
    }

    fun appConfig(service: ReworkAppConfigApi, request: AppConfigRequest): Call<ResponseBody>? {
        return service.appConfigV2(request)
    }
}
