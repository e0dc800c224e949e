/*
 * Declares Retrofit endpoints that look up settings for an email address; each returns a Call that
 * sends nothing until it is executed or enqueued.
 */
package com.brivirix.service.network

import com.brivirix.service.model.AutoDetectResponse
import com.brivirix.service.model.ReworkApiBase
import com.brivirix.service.model.ReworkAutoDiscoverUrl

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ReworkAutodiscoverApi {
    /**
     * Retrofit leaves a null env or app value out of the query string.
     */
    @GET("v1/autodiscover/json")
    fun autodiscoverV2(
        @Query("email") email: String,
        @Query("env") env: String?,
        @Query("app") app: String?,
    ): Call<ReworkApiBase<ReworkAutoDiscoverUrl>>?

    @GET("v1/autodiscover/autoconfig")
    fun autodetect(
        @Query("email") email: String,
        @Query("ispdb") env: String = "rework"
    ): Call<ReworkApiBase<AutoDetectResponse>>
}
