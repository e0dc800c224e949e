/*
 * Retrofit API for Synap view-server status lookups, either by key on a relative path or by a full
 * URL the caller supplies.
 */
package com.brivirix.service.api

import com.brivirix.service.model.StatusResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Url

interface SynapViewService {
    @GET("SynapDocViewServer/status/{key}")
    suspend fun checkStatus(
        @Path("key") key: String
    ): Response<StatusResponse>

    @GET
    suspend fun checkStatusByUrl(@Url url: String): Response<StatusResponse>
}
