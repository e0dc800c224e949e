/*
 * Fetches the workspaces and their payment details tied to a given string, without an account
 * login. It uses the same sequence as the subscription call: it gets the public key and version,
 * serializes a PaymentRequest to JSON, and encrypts it with a hybrid scheme that falls back to
 * OAEP. It then posts the result with the key version. Each returned entry becomes a
 * WorkspaceInfo, and the list is wrapped with the connected-account flag in WorkspaceData. Each
 * early failure carries the HTTP code and message in an NxHttpResponseException for callers to
 * inspect.
 */
package com.brivirix.service.api

import android.content.Context

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.payment.PaymentWorkspace
import com.brivirix.hd3.domain.model.payment.WorkspaceData
import com.brivirix.hd3.domain.model.payment.WorkspaceGroupType
import com.brivirix.hd3.domain.model.payment.WorkspaceInfo
import com.brivirix.hd3.domain.model.payment.WorkspaceStatus
import com.brivirix.service.model.PaymentRequest
import com.brivirix.service.model.ReworkApiBase
import com.brivirix.service.model.WorkspaceListResponse
import com.brivirix.service.network.HybridEncryptor
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Response
import timber.log.Timber

class NFALWorkspaceListService constructor(
    val context: Context,
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseNoAuthService<String, WorkspaceData>(serviceUrl, domainFactory) {
    private val smimeManager = domainFactory.smimeManager

    @Throws(NFALException::class)
    override fun executeInternal(params: String): WorkspaceData {
        val service = createService()

        // The "json" argument is passed straight through to the publicKey endpoint; the same call
        // precedes every encrypted request here.
        val publicKeyResponse = service.publicKey("json").execute()
        if (!publicKeyResponse.isSuccessful) {
            throw NFALException(
                NFALErrorCode.ErrorPublicKey,
                publicKeyResponse.message(),
                NxHttpResponseException(publicKeyResponse.code(), publicKeyResponse.message())
            )
        }

        // A successful status with no body or responseData is treated the same as a failed key
        // request.
        val keyData = publicKeyResponse.body()?.responseData
            ?: throw NFALException(
                NFALErrorCode.ErrorPublicKey,
                publicKeyResponse.message(),
                NxHttpResponseException(publicKeyResponse.code(), publicKeyResponse.message())
            )
        val version = keyData.version
        val publicKey = keyData.publicKey
        // The version must be non-blank while the key only needs to be non-empty; both cases raise
        // ErrorEmptyPublicKey.
        if (version.isNullOrBlank()) {
            throw NFALException(
                NFALErrorCode.ErrorEmptyPublicKey,
                publicKeyResponse.message(),
                NxHttpResponseException(publicKeyResponse.code(), publicKeyResponse.message())
            )
        }
        if (publicKey.isNullOrEmpty()) {
            throw NFALException(
                NFALErrorCode.ErrorEmptyPublicKey,
                publicKeyResponse.message(),
                NxHttpResponseException(publicKeyResponse.code(), publicKeyResponse.message())
            )
        }

        // The caller's string is the request's only field.
        val request = PaymentRequest(params)
        val moshi: Moshi = Moshi.Builder()
            .addLast(KotlinJsonAdapterFactory())
            .build()
        val jsonAdapter: JsonAdapter<PaymentRequest> = moshi.adapter(PaymentRequest::class.java)
        val json = jsonAdapter.toJson(request)

        val response = tryWorkspaceList(json, version, publicKey)

        // The failure detail is the whole response's toString, not just its message.
        if (!response.isSuccessful) {
            throw NFALException(
                NFALErrorCode.ErrorWorkspaceListFail,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
        }

        val workspaceResponse = response.body()?.responseData
        // Defaults to false when the body, responseData or connectedAccount is null.
        val workspaceAdded = response.body()?.responseData?.connectedAccount ?: false
        // A null responseData or a null list raises ErrorWorkspaceListFail, but an empty list
        // succeeds; for example, a list of zero entries gives WorkspaceData(flag, []) and two
        // entries give two WorkspaceInfo in server order.
        return workspaceResponse?.let { data ->
            data.list?.map { payment ->
                WorkspaceInfo(
                    payment.isActive,
                    WorkspaceStatus.of(payment.status),
                    WorkspaceGroupType.of(payment.type),
                    PaymentWorkspace(payment.workspace_id, payment.workspace_name),
                    payment.userEmail,
                    payment.product_name,
                    payment.payment_type,
                    payment.next_bill_date,
                    payment.icon_url
                )
            }?.toList()?.let {
                // workspaceAdded is read separately from the same body, so it is present even when
                // the list is empty.
                WorkspaceData(workspaceAdded, it)
            }
        } ?: throw NFALException(NFALErrorCode.ErrorWorkspaceListFail)
    }

    /**
     * Sends the JSON encrypted with HybridEncryptor under the fetched key; on any exception it
     * logs through Timber.wtf and sends an OAEP-encrypted octet-stream body instead.
     */
    private fun tryWorkspaceList(
        json: String,
        version: String,
        publicKey: String
    ): Response<ReworkApiBase<WorkspaceListResponse>> {
        val service = createService()
        var body: RequestBody
        try {
            val encryptor = HybridEncryptor(smimeManager)
            body = encryptor.createRequestBody(publicKey, json)
        } catch (e: Exception) {
            Timber.wtf(e, "encrypt failed")
            // fall back to plain OAEP encryption of the payload
            val source = json.toByteArray()
            body = smimeManager.oaepEncrypt(publicKey, source)
                .toRequestBody("application/octet-stream".toMediaTypeOrNull())
        }

        // Unlike the subscription call, only the key version accompanies the body, with no payment
        // method.
        return service.workspaceList(version, body).execute()
    }
}
