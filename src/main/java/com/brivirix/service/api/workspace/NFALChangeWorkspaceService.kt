/*
 * Switches the account to another workspace and returns true once the server has accepted the
 * switch. It first fetches the server's public key and its version. It then builds a request,
 * serialises it to JSON, encrypts it and posts it under that version. After a successful reply it
 * stores the returned token in the workspace repository and on the account, and records the
 * primary email. It then resets the licence to the new workspace id, updates the device and
 * re-checks the licence. Failures before the token update throw NFALException, while a failed
 * licence re-check is only logged.
 */
package com.brivirix.service.api.workspace

import android.content.Context

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.nfal.NFALRequestVerifier
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.ChangeWorkspaceRequest
import com.brivirix.service.network.HybridEncryptor
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

class NFALChangeWorkspaceService(
    val context: Context,
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALChangeWorkspaceService.Param, Boolean>(serviceUrl, domainFactory) {
    /**
     * The email and workspace id go into the request unchanged, but only the verifier's value is
     * sent.
     */
    data class Param(
        val email: String,
        val workspaceId: Int,
        val requestVerifier: NFALRequestVerifier
    )

    private val workspaceRepository = domainFactory.nfalManager.workspaceRepository
    private val jobWorkerManager = domainFactory.jobWorkerManager
    private val licenseManager = domainFactory.licenseManager
    private val appDeviceIdManager = domainFactory.appDeviceIdManager

    override fun executeInternal(account: AccountEntity, params: Param): Boolean {
        // An unsaved account is rejected before any network call is made.
        if (!account.isSaved) {
            throw IllegalArgumentException("Invalid account")
        }

        val service = createService(account)
        val publicKeyResponse = service.publicKey("json").execute()

        if (!publicKeyResponse.isSuccessful) {
            throw NFALException(NFALErrorCode.ErrorPublicKey)
        }

        // A missing body or missing responseData is reported with the same error code as a non-2xx
        // reply.
        val pk = publicKeyResponse.body()?.responseData ?: throw NFALException(NFALErrorCode.ErrorPublicKey)
        val version = pk.version
        val publicKey = pk.publicKey

        // The version must contain a non-whitespace character, while the key only needs to be
        // non-empty; the version is later passed to changeWorkspace with the encrypted body.
        if (version.isNullOrBlank() || publicKey.isNullOrEmpty()) {
            throw NFALException(NFALErrorCode.ErrorEmptyPublicKey)
        }

        val request = ChangeWorkspaceRequest(
            params.email,
            params.workspaceId,
            params.requestVerifier.value,
            appDeviceIdManager.appDeviceId,
        )

        Timber.tag("NFAL").i(">> changeWorkspace email=${params.email}, workspaceId=${params.workspaceId}")

        // The reflective Kotlin adapter factory is added last, so any adapters registered earlier
        // would take precedence for ChangeWorkspaceRequest.
        val moshi = Moshi.Builder()
            .addLast(KotlinJsonAdapterFactory())
            .build()
        val adapter = moshi.adapter(ChangeWorkspaceRequest::class.java)
        val data = adapter.toJson(request)

        // Both branches encrypt the same JSON string with the fetched key, and any Exception from
        // the hybrid path triggers the fallback.
        val body = try {
            HybridEncryptor(smimeManager).createRequestBody(publicKey, data)
        } catch (e: Exception) {
            Timber.wtf(e, "encrypt failed")
            // Fall back to plain OAEP encryption of the payload
            smimeManager.oaepEncrypt(publicKey, data.toByteArray()).toRequestBody("application/octet-stream".toMediaTypeOrNull())
        }

        val response = service.changeWorkspace(version, body).execute()

        if (!response.isSuccessful) {
            response.throwError(NFALErrorCode.ErrorChangeWorkspace)
        }

        val base = response.body()?.responseData ?: throw NFALException(NFALErrorCode.ErrorChangeWorkspace)
        // The same token object is written to the repository and, when hostAuthRecv is non-null,
        // to the account.
        val token = base.toToken()
        workspaceRepository.updateNFALToken(token)
        account.hostAuthRecv?.nfalToken = token
        workspaceRepository.setPrimaryEmail(base.email)
        // The licence is cleared before the new workspace id is set, so the unconditional re-check
        // below runs against the new workspace.
        licenseManager.clearLicense()
        licenseManager.setCurrentWorkspaceId(base.workspaceId.toInt())
        jobWorkerManager.updateDevice(account.id, false)
        // A failed licence check is swallowed, so a switch the server already accepted still
        // returns true.
        try {
            licenseManager.checkLicenseWithoutCache(account)
        } catch (e: Exception) {
            Timber.wtf(e)
            e.printStackTrace()
        }
        Timber.tag("NFAL").i("ChangeWorkspace has finished")

        return true
    }
}
