/*
 * Registers a Google Play purchase with the server as a subscription update, without an account
 * login. It first fetches the server's public key and key version, then serializes the purchase
 * fields to JSON. tryPayment encrypts that JSON and posts it, tagged with the Android payment
 * method and the key version. The reply's status becomes a SubscribeInfo, and each failing stage
 * raises NFALException with its own error code.
 */
package com.brivirix.service.api

import android.content.Context

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.PaymentMethod
import com.brivirix.hd3.domain.model.payment.GooglePurchases
import com.brivirix.hd3.domain.model.payment.SubscribeInfo
import com.brivirix.service.model.ReworkApiBase
import com.brivirix.service.model.SubscribeRequest
import com.brivirix.service.model.SubscribeResponse
import com.brivirix.service.network.HybridEncryptor
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Response
import timber.log.Timber

class NFALSubscribeService constructor(
    context: Context,
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseNoAuthService<GooglePurchases, SubscribeInfo>(serviceUrl, domainFactory) {
    private val smimeManager = domainFactory.smimeManager

    @Throws(NFALException::class)
    override fun executeInternal(params: GooglePurchases): SubscribeInfo {
        val service = createService()

        // public key
        val publicKeyResponse = service.publicKey("json").execute()
        // A failed HTTP status is passed to throwError with ErrorPublicKey; a successful reply
        // without a body or responseData is caught just below with the same code.
        if (!publicKeyResponse.isSuccessful) {
            throwError(publicKeyResponse, NFALErrorCode.ErrorPublicKey)
        }

        val keyData = publicKeyResponse.body()?.responseData
            ?: throw NFALException(NFALErrorCode.ErrorPublicKey)
        val version = keyData.version
        val publicKey = keyData.publicKey
        // The version must be non-blank but the key only non-empty, so a whitespace-only key
        // passes; both failures share ErrorEmptyPublicKey.
        if (version.isNullOrBlank()) {
            throw NFALException(NFALErrorCode.ErrorEmptyPublicKey)
        }
        if (publicKey.isNullOrEmpty()) {
            throw NFALException(NFALErrorCode.ErrorEmptyPublicKey)
        }

        val purchaseData = params.purchaseData
        // Arguments are positional, so their order must match the SubscribeRequest constructor
        // exactly; workspace_id comes from the params wrapper, the rest from its purchaseData.
        val request = SubscribeRequest(
            params.workspace_id,
            purchaseData.orderId,
            purchaseData.packageName,
            purchaseData.productId,
            purchaseData.purchaseTime,
            purchaseData.purchaseState,
            purchaseData.purchaseToken,
            purchaseData.quantity,
            purchaseData.autoRenewing,
            purchaseData.acknowledged
        )

        // KotlinJsonAdapterFactory added last lets Moshi serialize the Kotlin data class by
        // reflection; the Moshi instance is rebuilt on every call.
        val moshi: Moshi = Moshi.Builder()
            .addLast(KotlinJsonAdapterFactory())
            .build()
        val jsonAdapter: JsonAdapter<SubscribeRequest> = moshi.adapter(SubscribeRequest::class.java)
        val json = jsonAdapter.toJson(request)

        // The key version travels with the encrypted body so the server can pick the matching
        // private key.
        val response = tryPayment(json, version, publicKey)

        if (!response.isSuccessful) {
            throwError(response, NFALErrorCode.ErrorLicense)
        }

        // A successful response with no body or no responseData falls through to the ErrorLicense
        // throw at the end.
        val subscribeResponse = response.body()?.responseData
        if (subscribeResponse != null) {
            return SubscribeInfo(subscribeResponse.status)
        }

        throw NFALException(NFALErrorCode.ErrorLicense)
    }

    /**
     * Encrypts the JSON with HybridEncryptor using the fetched key; if that throws, the failure is
     * logged through Timber.wtf and the payload is sent OAEP-encrypted instead.
     */
    private fun tryPayment(json: String, version: String, publicKey: String): Response<ReworkApiBase<SubscribeResponse>> {
        val service = createService()
        var body: RequestBody
        try {
            val encryptor = HybridEncryptor(smimeManager)
            body = encryptor.createRequestBody(publicKey, json)
        } catch (e: Exception) {
            Timber.wtf(e, "encrypt failed")
            // fall back to plain OAEP encryption of the payload
            val source = json.toByteArray()
            // The fallback body is labelled application/octet-stream, whatever content type the
            // hybrid body would have had.
            body = smimeManager.oaepEncrypt(publicKey, source)
                .toRequestBody("application/octet-stream".toMediaTypeOrNull())
        }
        // The payment method value goes first and the key version second, matching the
        // subscribeUpdate parameters.
        return service.subscribeUpdate(PaymentMethod.Android.value, version, body).execute()
    }
}
