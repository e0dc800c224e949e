/*
 * Wraps DirectCloudApi for one session. A Retrofit client built on first use adds the device
 * headers, the login id and a bearer token to every request through an OkHttp interceptor. Most
 * methods forward to the API unchanged. uploadFile2 streams a file through IFileRequestBody and
 * keeps its Call in a shared set while it runs; cancelUpload cancels whatever is in that set at
 * the moment it is called.
 */
package com.brivirix.hd3.api.dcloud.network

import com.brivirix.hd3.api.base.SharedOkHttpClient
import com.brivirix.hd3.api.dcloud.model.CreateFolderParameters
import com.brivirix.hd3.api.dcloud.model.CreateLinkParameters
import com.brivirix.hd3.api.dcloud.model.DownloadThumbnailsParameters
import com.brivirix.hd3.api.dcloud.model.FileDownloadParameters
import com.brivirix.hd3.api.dcloud.model.FileListParameters
import com.brivirix.hd3.api.dcloud.model.FileUploadParameters
import com.brivirix.hd3.api.dcloud.model.FileViewerParameters
import com.brivirix.hd3.api.dcloud.model.FolderListParameters
import com.brivirix.hd3.api.dcloud.model.TokenParameters
import com.brivirix.hd3.api.dcloud.model.UploadFileResponse
import com.brivirix.hd3.domain.platform.cypher.file.IFile
import com.brivirix.hd3.domain.utils.MimeTable
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.awaitResponse
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.Collections

/**
 * The DirectCloud API for one device and session: each request carries the device facts, the
 * access token (when logged in) and the login id. The server is [baseUrl].
 */
class DirectCloudApiService(
    private val appDeviceId: String,
    private val appDeviceName: String,
    private val appOsVersion: String,
    private val appVersion: String,
    private val accessToken: String?,
    private var loginId: String?
) {
    companion object {
        /** The DirectCloud API address (ending in "/"); the app sets it before the first call. */
        @JvmStatic
        @Volatile
        var baseUrl: String = ""
    }

    /**
     * A synchronized set, so uploads on different threads can add and remove their calls while
     * cancelUpload copies the set.
     */
    private val uploadCalls: MutableSet<Call<UploadFileResponse>> = Collections.synchronizedSet(mutableSetOf())

    /**
     * Built on the first request, reading baseUrl at that moment; a later change to baseUrl does
     * not reach this instance.
     */
    private val api: DirectCloudApi by lazy {
        val client = SharedOkHttpClient.client.newBuilder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("X-Device-Id", appDeviceId)
                    .header("X-Device-Name", appDeviceName)
                    .header("X-Os-Version", appOsVersion)
                    .header("X-App-Version", appVersion)
                // loginId is read on every request, not when the client is built, so
                // updateAPIByLoginId applies from the next call on; while it is null the header is
                // left off.
                loginId?.let { request.header("X-Login-Id", it) }
                // accessToken is fixed when the instance is made, so a new token needs a new
                // service object; with a null token no Authorization header is sent.
                accessToken?.let { request.header("Authorization", "Bearer $it") }
                chain.proceed(request.build())
            }
            .build()
        // Moshi with KotlinJsonAdapterFactory uses the Kotlin property names as the JSON keys, so
        // the snake_case model fields are the wire names.
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
            .build()
            .create(DirectCloudApi::class.java)
    }

    /**
     * Sets the login id later requests are sent for.
     */
    fun updateAPIByLoginId(loginId: String) {
        // Only loginId can change after construction; the interceptor picks up the new value on
        // the next request.
        this.loginId = loginId
    }

    suspend fun getToken(parameters: TokenParameters) = api.getToken(parameters)

    suspend fun getFolderList(parameters: FolderListParameters) = api.getFolderList(parameters)

    suspend fun getFileList(parameters: FileListParameters) = api.getFileList(parameters)

    suspend fun createFolder(parameters: CreateFolderParameters) = api.createFolder(parameters)

    suspend fun createFileLink(parameters: CreateLinkParameters) = api.createFileLink(parameters)

    suspend fun createFileViewer(parameters: FileViewerParameters) = api.createFileViewer(parameters)

    suspend fun downloadFile(parameters: FileDownloadParameters) = api.downloadFile(parameters)

    suspend fun directDownloadFile(parameters: FileDownloadParameters) = api.directDownloadFile(parameters)

    suspend fun getThumbnails(parameters: DownloadThumbnailsParameters) = api.getThumbnails(parameters)

    /**
     * Uploads one file as multipart, reporting progress in percent; [cancelUpload] aborts it.
     * Failures reach the caller as exceptions, which it reports through its own onError.
     */
    suspend fun uploadFile2(
        parameters: FileUploadParameters,
        onProgress: (IFile, Int) -> Unit,
        onError: (IFile, Exception) -> Unit
    ): Response<UploadFileResponse> {
        val file = parameters.file
        // The body reports each whole percent once, and onProgress receives it together with the
        // file. The media type comes from the file name's MIME string, which becomes null if
        // OkHttp cannot parse it.
        val body = IFileRequestBody(file, MimeTable.getMimeType(parameters.fileName).toMediaTypeOrNull()) {
            onProgress(file, it)
        }
        val call = api.uploadFile(
            parameters.node.toRequestBody(),
            parameters.language.toRequestBody(),
            MultipartBody.Part.createFormData("file", parameters.fileName, body)
        )
        // Registered before awaiting so that cancelUpload can reach the call, and removed in
        // finally whether the upload succeeds, fails or is cancelled.
        uploadCalls.add(call)
        try {
            // awaitResponse returns non-2xx replies as a Response and throws on network failure or
            // cancellation.
            return call.awaitResponse()
        } finally {
            uploadCalls.remove(call)
        }
    }

    /**
     * Aborts every upload in flight.
     */
    fun cancelUpload() {
        // Copies the set under its lock and cancels outside the lock, so uploads removing
        // themselves in their finally blocks cannot disturb the iteration.
        synchronized(uploadCalls) { uploadCalls.toList() }.forEach { it.cancel() }
    }
}
