/*
 * Encrypts a JSON request body for a public key and runs the Retrofit call with it, using
 * sendEncryptData with JSON that createJson makes through Moshi. It also turns a failed response
 * into the exception its status calls for, using throwError. throwError returns Nothing, so a
 * caller can use it where a value is expected, and nothing after the call runs.
 */
package com.brivirix.service.api

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.exception.NFALBizBlockException
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.exception.NFALWorkspaceExpireException
import com.brivirix.hd3.domain.manager.SMIMEManager
import com.brivirix.hd3.domain.model.workspace.WorkspaceActivate
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationFailedException
import com.brivirix.service.model.ReworkApiBase
import com.brivirix.service.network.HybridEncryptor
import com.brivirix.service.network.ReworkServiceApi
import com.brivirix.service.network.normalizeBiz494Code
import com.brivirix.service.network.parseNfalBizCode
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Response
import java.net.HttpURLConnection
import timber.log.Timber

/**
 * Any failure of the hybrid encryption falls back to OAEP-encrypting the whole UTF-8 JSON, sent as
 * application/octet-stream. The call runs synchronously on the calling thread.
 */
fun <T> ReworkServiceApi.sendEncryptData(smimeManager: SMIMEManager, json: String, publicKey: String, call: (ReworkServiceApi, RequestBody) -> Call<ReworkApiBase<T>>): Response<ReworkApiBase<T>> {
    val body: RequestBody = try {
        val encryptor = HybridEncryptor(smimeManager)
        encryptor.createRequestBody(publicKey, json)
    } catch (e: Exception) {
        // Any exception from the hybrid path is logged before the fallback, whatever its cause.
        Timber.wtf(e, "encrypt failed")
        val data = smimeManager.oaepEncrypt(publicKey, json.toByteArray(Charsets.UTF_8))
        data.toRequestBody(("application/octet-stream").toMediaTypeOrNull())
    }
    // The caller's lambda picks the endpoint from this API and the body, and its Call runs here,
    // so a network failure surfaces as the IOException that execute throws.
    return call(this, body).execute()
}

/**
 * Reified so the adapter is built for the static type T. KotlinJsonAdapterFactory is added last so
 * Moshi's built-in adapters take precedence.
 */
inline fun <reified T> T.createJson(): String {
    // A new Moshi is built on every call, and T::class.java drops type arguments, so a generic T
    // such as a list gets its raw class's adapter.
    val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    return moshi.adapter(T::class.java).toJson(this)
}

/**
 * Classify an unsuccessful [retrofit2.Response]: Workspace gates (401/494) are thrown
 * as domain exceptions; everything else becomes [NFALException] with the given [errorCode].
 */
fun Response<*>.throwError(errorCode: NFALErrorCode = NFALErrorCode.ErrorNetworkIssue): Nothing {
    // NFALBaseService.execute catches this, refreshes the token and retries once.
    if (code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
        // The status message becomes the exception message, with no cause.
        throw AuthenticationFailedException(message())
    }
    if (code() == 494) {
        // Reading errorBody consumes it. A body that fails to parse yields null rather than an
        // exception.
        val bizCode = normalizeBiz494Code(runCatching { parseNfalBizCode(errorBody()?.string()) }.getOrNull())
        val bizStatus = WorkspaceActivate.bizStatusOf(bizCode)
        // Only codes with a known workspace status become NFALBizBlockException; any other 494 is
        // treated as workspace expiry.
        if (bizStatus != null) {
            throw NFALBizBlockException(bizCode!!, bizStatus, message = message())
        }
        throw NFALWorkspaceExpireException(message())
    }
    // Every other status keeps its HTTP code and message as the cause.
    throw NFALException(errorCode, toString(), NxHttpResponseException(code(), message()))
}

/**
 * [Response.throwError] in the function form most services call it in.
 */
@JvmName("throwResponseError")
fun throwError(response: Response<*>, errorCode: NFALErrorCode = NFALErrorCode.ErrorNetworkIssue): Nothing =
    response.throwError(errorCode)
