/*
 * Builds the app's networking clients. Each factory starts from
 * SharedOkHttpClient.client.newBuilder() and adds certificate pinning, caller interceptors and, in
 * debug builds, full-body logging. It then wraps the client in Retrofit with a Moshi converter, or
 * in an ApolloClient. The shared moshi carries AttachmentTypeAdapter, which reads file_type to
 * pick the concrete AttachmentType and calls back into that same moshi for the subtype. The nested
 * interceptors stamp JWT authorization and chat headers onto every request they see, while the
 * autodiscover and app-config clients use a separate Moshi without the attachment adapter.
 */
package com.brivirix.service.network

import com.apollographql.apollo.ApolloClient
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.brivirix.hd3.api.base.SharedOkHttpClient
import com.brivirix.service.model.AttachmentType
import com.brivirix.service.model.HeaderName
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.CertificatePinner
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import so.rework.app.desktop.BuildConfig
import java.io.IOException
import java.util.concurrent.TimeUnit

object RetrofitBuilder {
    /**
     * Moshi gives priority to adapters added first, so AttachmentTypeAdapter handles
     * AttachmentType ahead of the reflective KotlinJsonAdapterFactory, which serves Kotlin classes
     * without their own adapter, including the AttachmentType subtypes the adapter asks for.
     */
    private val moshi: Moshi =
            Moshi.Builder()
                    .add(AttachmentTypeAdapter())
                    .add(KotlinJsonAdapterFactory())
                    .build()

    fun createWebsocket(): OkHttpClient {

        // newBuilder shares the base client's connection pool and dispatcher, while the settings
        // below change only this copy.
        val httpClient = SharedOkHttpClient.client.newBuilder()

        if (BuildConfig.DEBUG) {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            httpClient.addInterceptor(logging)
        }

        // A ping every 15 seconds keeps an open web socket active, and retryOnConnectionFailure
        // lets OkHttp retry after a failed connection attempt.
        httpClient
                .pingInterval(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)

        return httpClient.build()
    }

    fun createOfficeVaultApi(baseUrl: String): OfficeVaultApi {

        val httpClient = SharedOkHttpClient.client.newBuilder()
        // A read timeout of 0 means no read timeout in OkHttp, so slow or long responses from this
        // API are not cut off.
        httpClient.readTimeout(0, TimeUnit.SECONDS)
        val moshiConverterFactory = MoshiConverterFactory.create(moshi)
        val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient.build())
                .addConverterFactory(moshiConverterFactory)
                .build()

        return retrofit.create(OfficeVaultApi::class.java)
    }

    fun createGraphQL(certificatePinner: CertificatePinner,
                      baseUrl: String,
                      authorizationInterceptor: AuthorizationInterceptor? = null): ApolloClient {
        val httpClient = SharedOkHttpClient.client.newBuilder()

        // Requests to hosts listed in the pinner fail unless the server's certificate chain
        // matches one of the pinned hashes.
        httpClient.certificatePinner(certificatePinner)

        // The logger is added before the authorization interceptor, so the logged request does not
        // yet carry the Authorization header.
        if (BuildConfig.DEBUG) {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            httpClient.addInterceptor(logging)
        }

        // Application interceptors run in list order, and Biz494BodyCaptureInterceptor is inserted
        // at index 0 below, ahead of both the logger and this interceptor.
        if (authorizationInterceptor != null) {
            httpClient.addInterceptor(authorizationInterceptor)
        }

        // placed first in the interceptor chain
        httpClient.interceptors().add(0, Biz494BodyCaptureInterceptor())

        // Apollo runs its calls on SharedOkHttpClient.apolloDispatcher, while the HTTP traffic
        // goes through the client configured above.
        return ApolloClient.builder()
                .serverUrl(baseUrl)
                .dispatcher(SharedOkHttpClient.apolloDispatcher)
                .okHttpClient(httpClient.build())
                .build()
    }


    fun createService(certificatePinner: CertificatePinner,
                      baseUrl: String,
                      authorizationInterceptor: Interceptor? = null): ReworkServiceApi {
        val httpClient = SharedOkHttpClient.client.newBuilder()

        httpClient.certificatePinner(certificatePinner)

        // Here authorization is added before logging, so unlike createGraphQL the debug log shows
        // the Authorization header.
        if (authorizationInterceptor != null) {
            httpClient.addInterceptor(authorizationInterceptor)
        }

        if (BuildConfig.DEBUG) {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            httpClient.addInterceptor(logging)
        }

        val moshiConverterFactory = MoshiConverterFactory.create(moshi)

        val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient.build())
                .addConverterFactory(moshiConverterFactory)
                .build()

        return retrofit.create(ReworkServiceApi::class.java)
    }

    fun createChat(certificatePinner: CertificatePinner,
                   baseUrl: String,
                   nullSerialization: Boolean,
                   interceptor: Interceptor? = null,
                   networkInterceptor: Interceptor? = null): ReworkChatApi {
        val httpClient = SharedOkHttpClient.client.newBuilder()

        httpClient.certificatePinner(certificatePinner)

        if (interceptor != null) {
            httpClient.addInterceptor(interceptor)
        }

        // A network interceptor runs after all application interceptors, the debug logger
        // included, and sees the request as actually sent, with OkHttp's own headers added.
        if (networkInterceptor != null) {
            httpClient.addNetworkInterceptor(networkInterceptor)
        }

        if (BuildConfig.DEBUG) {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            httpClient.addInterceptor(logging)
        }

        // With nullSerialization set, properties holding null are written as JSON null instead of
        // being left out of request bodies.
        val moshiConverterFactory = if (nullSerialization) MoshiConverterFactory.create(moshi).withNullSerialization() else MoshiConverterFactory.create(moshi)

        val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient.build())
                .addConverterFactory(moshiConverterFactory)
                .build()

        return retrofit.create(ReworkChatApi::class.java)
    }

    /**
     * Generic form of the factories above: the reified T gives retrofit.create its interface
     * class, and the caller passes in the base OkHttpClient and Moshi instead of the shared ones.
     */
    private inline fun <reified T : Any> createService(
        certificatePinner: CertificatePinner,
        okHttpClient: OkHttpClient,
        moshi: Moshi,
        baseUrl: String,
        nullSerialization: Boolean,
        interceptor: Interceptor? = null,
        networkInterceptor: Interceptor? = null
    ): T {
        val httpClient = okHttpClient.newBuilder()

        httpClient.certificatePinner(certificatePinner)

        if (interceptor != null) {
            httpClient.addInterceptor(interceptor)
        }

        if (networkInterceptor != null) {
            httpClient.addNetworkInterceptor(networkInterceptor)
        }

        if (BuildConfig.DEBUG) {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            httpClient.addInterceptor(logging)
        }

        val moshiConverterFactory = if (nullSerialization) MoshiConverterFactory.create(moshi).withNullSerialization() else MoshiConverterFactory.create(moshi)

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient.build())
            .addConverterFactory(moshiConverterFactory)
            .build()

        return retrofit.create(T::class.java)
    }

    /**
     * Returns the Retrofit instance rather than an API interface, so callers create their own
     * service, and CoroutineCallAdapterFactory lets that service's methods return Deferred.
     */
    fun getReworkAttachment(serverUrl: String, clearText: Boolean): Retrofit {
        val httpClient = SharedOkHttpClient.client.newBuilder()
        if (BuildConfig.DEBUG) {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            httpClient.addInterceptor(logging)
        }
        // connectionSpecs replaces whatever list the shared client carries with exactly CLEARTEXT
        // and MODERN_TLS, so plain http URLs are allowed next to TLS ones.
        if (clearText) {
            httpClient.connectionSpecs(
                listOf(
                    ConnectionSpec.CLEARTEXT,
                    ConnectionSpec.MODERN_TLS
                )
            )
        }

        return Retrofit.Builder()
          .baseUrl(serverUrl)
          .client(httpClient.build())
          .addConverterFactory(MoshiConverterFactory.create(moshi))
          .addCallAdapterFactory(CoroutineCallAdapterFactory())
          .build()

    }

    /**
     * Same setup as getReworkAttachment without the clear-text option: no pinning, logging only in
     * debug builds, and the coroutine call adapter.
     */
    fun getKolonApi(
        serverUrl: String
    ): Retrofit {
        val httpClient = SharedOkHttpClient.client.newBuilder()
        if (BuildConfig.DEBUG) {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            httpClient.addInterceptor(logging)
        }

        return Retrofit.Builder()
          .baseUrl(serverUrl)
          .client(httpClient.build())
          .addConverterFactory(MoshiConverterFactory.create(moshi))
          .addCallAdapterFactory(CoroutineCallAdapterFactory())
          .build()
    }

    /**
     * Every request gets Authorization: JWT <token> followed by one header per map entry, named by
     * HeaderName.headerName. addHeader appends, so a name already on the request ends up sent
     * twice.
     */
    class AuthorizationWithHeadersInterceptor(val accessToken: String, val headers: Map<HeaderName, String>) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request().newBuilder()
                    .addHeader("Authorization", "JWT $accessToken")
            for ((name, value) in headers) {
                request.addHeader(name.headerName, value)
            }

            return chain.proceed(request.build())
        }
    }

    /**
     * Adds only the JWT Authorization header, and the token is fixed when the interceptor is
     * built, so a new token needs a new interceptor and client.
     */
    class AuthorizationInterceptor(val accessToken: String) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request().newBuilder()
                    .addHeader("Authorization", "JWT $accessToken")
                    .build()
            return chain.proceed(request)
        }
    }

    /**
     * Adds seven headers to every request: the JWT authorization, the workspace id as decimal text
     * (42 becomes "42"), email, a constant Platform value, app version, device UUID and product
     * name.
     */
    class ChatApiInterceptor(
        val accessToken: String,
        val workspaceId: Int,
        val email: String,
        val deviceUuid: String,
        val appVersion: String,
        val productName: String
    ) : Interceptor {

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request().newBuilder()
            request.addHeader("Authorization", "JWT $accessToken")
            request.addHeader("Workspace-ID", workspaceId.toString())
            request.addHeader("Email", email)
            request.addHeader("Platform", "AOS")
            request.addHeader("AppVersion", appVersion)
            request.addHeader("DeviceUuid", deviceUuid)
            request.addHeader("Product-Name", productName)

            return chain.proceed(request.build())
        }

        companion object {
            const val BEARER = "Bearer "
        }
    }


    /**
     * Moshi calls fromJson with a delegate that first reads the whole object into a map, so
     * file_type can be checked before a subtype is chosen.
     */
    class AttachmentTypeAdapter {

        @FromJson
        fun fromJson(jsonReader: JsonReader, delegate: JsonAdapter<Map<String, Any>>): AttachmentType {
            // The !! throws when the JSON value is null rather than an object.
            val jsonObject = delegate.fromJson(jsonReader)!!

            val value = jsonObject["file_type"] as? String

            // A missing, null, non-string or empty file_type, for example {"file_type": ""}, gives
            // ReworkChatAttachmentRequest. Exactly FILETYPE_LINK gives ReworkChatFileLinkRequest,
            // and any other string throws IllegalArgumentException.
            return when {
                value.isNullOrEmpty() -> {
                    // fromJsonValue converts the already parsed map into the subtype, so the input
                    // stream is not read a second time.
                    moshi.adapter(AttachmentType.ReworkChatAttachmentRequest::class.java).fromJsonValue(jsonObject) as AttachmentType
                }
                value == AttachmentType.FILETYPE_LINK -> {
                    moshi.adapter(AttachmentType.ReworkChatFileLinkRequest::class.java).fromJsonValue(jsonObject) as AttachmentType
                }
                else -> throw IllegalArgumentException("Unknown type")
            }
        }

        @ToJson
        fun toJson(jsonWriter: JsonWriter, value: AttachmentType) {
            // Dispatches on the runtime subtype and writes the value with that subtype's adapter
            // from the shared moshi.
            when (value) {
                is AttachmentType.ReworkChatAttachmentRequest -> {
                    moshi.adapter(AttachmentType.ReworkChatAttachmentRequest::class.java).toJson(jsonWriter, value)
                }
                is AttachmentType.ReworkChatFileLinkRequest -> {
                    moshi.adapter(AttachmentType.ReworkChatFileLinkRequest::class.java).toJson(jsonWriter, value)
                }
            }
        }
    }

    fun createAutodiscover(certificatePinner: CertificatePinner,
                      baseUrl: String): ReworkAutodiscoverApi {

        val httpClient = SharedOkHttpClient.client.newBuilder()

        httpClient.certificatePinner(certificatePinner)

        if (BuildConfig.DEBUG) {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            httpClient.addInterceptor(logging)
        }

        // A fresh Moshi without AttachmentTypeAdapter, so these responses are mapped by reflection
        // alone.
        val newMoshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()

        val moshiConverterFactory = MoshiConverterFactory.create(newMoshi)

        val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient.build())
                .addConverterFactory(moshiConverterFactory)
                .build()

        return retrofit.create(ReworkAutodiscoverApi::class.java)
    }


    fun createAppConfig(certificatePinner: CertificatePinner,
                        baseUrl: String): ReworkAppConfigApi {

        val httpClient = SharedOkHttpClient.client.newBuilder()

        httpClient.certificatePinner(certificatePinner)

        if (BuildConfig.DEBUG) {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            httpClient.addInterceptor(logging)
        }

        // Same standalone Moshi setup as createAutodiscover, kept separate from the shared
        // instance.
        val newMoshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()

        val moshiConverterFactory = MoshiConverterFactory.create(newMoshi)

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient.build())
            .addConverterFactory(moshiConverterFactory)
            .build()

        return retrofit.create(ReworkAppConfigApi::class.java)
    }
}
