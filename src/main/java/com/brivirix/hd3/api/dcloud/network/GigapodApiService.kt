/*
 * Wraps GigapodApi with an in-memory cookie store of its own, so the cookies that login receives
 * are replayed on later requests from this instance, and logout drops them. The Retrofit client is
 * built on first use from the server url in the app config. Other calls carry a session only after
 * login has stored its cookie. Uploads stream through IFileRequestBody and are tracked so that
 * cancelUpload can abort them.
 */
package com.brivirix.hd3.api.dcloud.network

import com.brivirix.hd3.api.base.SharedOkHttpClient
import com.brivirix.hd3.domain.model.cloudstorage.UploadFile
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.FileLinkParameters
import com.brivirix.hd3.domain.restriction.AppConfigManager
import com.brivirix.hd3.domain.utils.MimeTable
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.awaitResponse
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.Collections

/**
 * The GIGAPOD server named by the managed configuration. The session cookie that log-in sets is
 * kept here and sent with every later call.
 */
class GigapodApiService(private val appConfigManager: AppConfigManager) {

    /**
     * Keyed by cookie name, so a newer cookie with the same name replaces the older one whatever
     * its domain or path.
     */
    private val cookies = mutableMapOf<String, Cookie>()

    private val cookieJar = object : CookieJar {
        // Both jar methods lock the same map, because requests can run on several threads at once;
        // the parameter shadows the map, hence the qualified name.
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = synchronized(this@GigapodApiService.cookies) {
            cookies.forEach { this@GigapodApiService.cookies[it.name] = it }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(cookies) {
            // Only cookies whose domain, path and secure flag match the url are sent.
            cookies.values.filter { it.matches(url) }
        }
    }

    private val uploadCalls: MutableSet<Call<ResponseBody>> = Collections.synchronizedSet(mutableSetOf())

    private val api: GigapodApi by lazy {
        // The server url is read from the app config once; a later change to the config does not
        // reach this client.
        Retrofit.Builder()
            .baseUrl(appConfigManager.appConfig.gigapodServerUrl())
            .client(SharedOkHttpClient.client.newBuilder().cookieJar(cookieJar).build())
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
            .build()
            .create(GigapodApi::class.java)
    }

    suspend fun login(id: String, password: String, language: String) = api.login(id, password, language)

    /**
     * Ends the session on the server and forgets its cookie.
     */
    suspend fun logout() {
        // The reply body is closed to release the connection; the cookies are cleared whatever
        // status comes back, but not if the call throws.
        api.logout().body()?.close()
        synchronized(cookies) { cookies.clear() }
    }

    suspend fun getFolderList(node: String?, language: String) = api.getFolderList(node, language)

    suspend fun getFileList(node: String?, language: String) = api.getFileList(node, language)

    suspend fun createFolder(parentNode: String?, name: String) = api.createFolder(parentNode, name)

    /**
     * Uploads [file] into the folder [rootNode]; [cancelUpload] aborts it.
     */
    suspend fun uploadFile(rootNode: String, file: UploadFile, onProgress: (Int) -> Unit): Response<ResponseBody> {
        // Progress goes straight to onProgress as whole percents, each value reported once.
        val body = IFileRequestBody(file.file, MimeTable.getMimeType(file.fileName).toMediaTypeOrNull(), onProgress)
        val call = api.uploadFile(rootNode.toRequestBody(), MultipartBody.Part.createFormData("file", file.fileName, body))
        // Registered before awaiting and removed in finally, whether the upload succeeds, fails or
        // is cancelled.
        uploadCalls.add(call)
        try {
            return call.awaitResponse()
        } finally {
            uploadCalls.remove(call)
        }
    }

    suspend fun downloadFile(node: String) = api.downloadFile(node)

    /**
     * Spreads the parameter object into form fields in the order GigapodApi.createLink declares
     * them.
     */
    suspend fun createLink(p: FileLinkParameters) =
        api.createLink(p.kind, p.node, p.id, p.password, p.downdate, p.expdate_unlimited, p.downcount, p.linkid)

    /**
     * Aborts every upload in flight.
     */
    fun cancelUpload() {
        // Takes a snapshot under the lock, then cancels outside it, so finishing uploads can
        // remove themselves safely.
        synchronized(uploadCalls) { uploadCalls.toList() }.forEach { it.cancel() }
    }
}
