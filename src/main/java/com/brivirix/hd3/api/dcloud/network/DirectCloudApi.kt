/*
 * Declares the Retrofit endpoints of the cloud file service as paths relative to the base url that
 * DirectCloudApiService supplies. Each suspend call returns the raw Response, so a non-2xx status
 * comes back as a value with its error body rather than as an exception. Listing, folder creation,
 * link, viewer, download-url, download and thumbnail calls each post one parameter object. Only
 * the upload differs: it sends multipart parts and returns a Call that the service can hold and
 * cancel.
 */
package com.brivirix.hd3.api.dcloud.network

import com.brivirix.hd3.api.dcloud.model.CreateFolderParameters
import com.brivirix.hd3.api.dcloud.model.CreateFolderResponse
import com.brivirix.hd3.api.dcloud.model.CreateLinkParameters
import com.brivirix.hd3.api.dcloud.model.CreateLinkResponse
import com.brivirix.hd3.api.dcloud.model.DownloadLinkResponse
import com.brivirix.hd3.api.dcloud.model.DownloadThumbnailsParameters
import com.brivirix.hd3.api.dcloud.model.FileDownloadParameters
import com.brivirix.hd3.api.dcloud.model.FileListParameters
import com.brivirix.hd3.api.dcloud.model.FileListResponse
import com.brivirix.hd3.api.dcloud.model.FileViewerParameters
import com.brivirix.hd3.api.dcloud.model.FileViewerResponse
import com.brivirix.hd3.api.dcloud.model.FolderListParameters
import com.brivirix.hd3.api.dcloud.model.FolderListResponse
import com.brivirix.hd3.api.dcloud.model.ThumbnailsResponse
import com.brivirix.hd3.api.dcloud.model.TokenParameters
import com.brivirix.hd3.api.dcloud.model.TokenResponse
import com.brivirix.hd3.api.dcloud.model.UploadFileResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Streaming

/**
 * The DirectCloud REST calls; every request body is the JSON of its parameters.
 */
interface DirectCloudApi {
    @POST("auth/token")
    suspend fun getToken(@Body parameters: TokenParameters): Response<TokenResponse>

    @POST("folders")
    suspend fun getFolderList(@Body parameters: FolderListParameters): Response<FolderListResponse>

    @POST("files")
    suspend fun getFileList(@Body parameters: FileListParameters): Response<FileListResponse>

    @POST("folders/create")
    suspend fun createFolder(@Body parameters: CreateFolderParameters): Response<CreateFolderResponse>

    @POST("links/create")
    suspend fun createFileLink(@Body parameters: CreateLinkParameters): Response<CreateLinkResponse>

    @POST("files/viewer")
    suspend fun createFileViewer(@Body parameters: FileViewerParameters): Response<FileViewerResponse>

    @POST("files/download_url")
    suspend fun downloadFile(@Body parameters: FileDownloadParameters): Response<DownloadLinkResponse>

    @Streaming
    @POST("files/download")
    suspend fun directDownloadFile(@Body parameters: FileDownloadParameters): Response<ResponseBody>

    @POST("files/thumbnails")
    suspend fun getThumbnails(@Body parameters: DownloadThumbnailsParameters): Response<ThumbnailsResponse>

    /**
     * Returns a Call rather than suspending, so DirectCloudApiService can keep a handle and cancel
     * it; node and lang go as text parts beside the file part.
     */
    @Multipart
    @POST("files/upload")
    fun uploadFile(
        @Part("node") node: RequestBody,
        @Part("lang") language: RequestBody,
        @Part file: MultipartBody.Part
    ): Call<UploadFileResponse>
}
