/*
 * Declares the Retrofit endpoints of a form-based file service. Login, folder creation and link
 * creation post URL-encoded fields, listings and downloads use query parameters, and the upload is
 * multipart. Apart from login, whose reply is parsed into CloudLoginResponse, every call returns a
 * raw ResponseBody for the caller to parse and close.
 */
package com.brivirix.hd3.api.dcloud.network

import com.brivirix.hd3.domain.model.cloudstorage.gigapod.CloudLoginResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * The GIGAPOD web calls; every call after login rides on the session cookie.
 */
interface GigapodApi {
    @FormUrlEncoded
    @POST("login")
    suspend fun login(
        @Field("id") id: String,
        @Field("password") password: String,
        @Field("lang") language: String
    ): Response<CloudLoginResponse>

    @POST("logout")
    suspend fun logout(): Response<ResponseBody>

    @GET("folders")
    suspend fun getFolderList(@Query("node") node: String?, @Query("lang") language: String): Response<ResponseBody>

    @GET("list")
    suspend fun getFileList(@Query("node") node: String?, @Query("lang") language: String): Response<ResponseBody>

    @FormUrlEncoded
    @POST("folders/create")
    suspend fun createFolder(@Field("parent") parentNode: String?, @Field("name") name: String): Response<ResponseBody>

    /**
     * A Call, not a suspend function, so GigapodApiService can hold the call and cancel it.
     */
    @Multipart
    @POST("upload")
    fun uploadFile(@Part("node") node: RequestBody, @Part file: MultipartBody.Part): Call<ResponseBody>

    /**
     * Streamed, so large files are not buffered; the caller must close the body after reading it.
     */
    @Streaming
    @GET("download")
    suspend fun downloadFile(@Query("id") id: String): Response<ResponseBody>

    /**
     * Retrofit leaves a form field out when its value is null, so a null node, password or linkid
     * is simply not sent.
     */
    @FormUrlEncoded
    @POST("links/create")
    suspend fun createLink(
        @Field("kind") kind: String,
        @Field("node") node: String?,
        @Field("id") id: String,
        @Field("password") password: String?,
        @Field("downdate") downdate: String,
        @Field("expdate_unlimited") expdateUnlimited: String,
        @Field("downcount") downcount: String,
        @Field("linkid") linkid: String?
    ): Response<ResponseBody>
}
