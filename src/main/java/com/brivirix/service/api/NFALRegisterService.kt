/*
 * Registers a mail account with a remote service that needs no prior authentication, and returns
 * the token result the server issues. executeInternal first fetches the server's public key and
 * version, and optionally verifies the login. It then builds a RegisterRequest from the account's
 * receive host auth, encrypts it with that key and posts it. On success it may store the token and
 * primary email in the workspace repository, and it provisions the owner account when no platform
 * account existed yet. Finally it schedules token and device update jobs. tryLoginVerify and
 * tryRegisterAccount share one encryption scheme: hybrid encryption first, whole-body OAEP on any
 * failure.
 */
package com.brivirix.service.api

import android.content.Context
import android.text.TextUtils
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.HostAuthEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.nfal.NFALLoginInfo
import com.brivirix.hd3.domain.model.nfal.NFALTokenResult
import com.brivirix.hd3.domain.model.workspace.WorkspaceRole
import com.brivirix.hd3.domain.oauth.schema.NxAuthPackedStringFactory
import com.brivirix.hd3.domain.oauth.schema.OAuthPackedString
import com.brivirix.service.model.LoginVerifyRequest
import com.brivirix.service.model.LoginVerifyResponse
import com.brivirix.service.model.NFALEmailAddress
import com.brivirix.service.model.RegisterRequest
import com.brivirix.service.model.RegisterResponse
import com.brivirix.service.model.ReworkApiBase
import com.brivirix.service.network.HybridEncryptor
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import timber.log.Timber

class NFALRegisterService(
    context: Context,
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseNoAuthService<AccountEntity, NFALTokenResult>(serviceUrl, domainFactory) {

    /**
     * Handles taken from domainFactory once at construction; smimeManager is only used to encrypt
     * request bodies.
     */
    private val accountRepository = domainFactory.accountRepository
    private val workspaceRepository = domainFactory.nfalManager.workspaceRepository
    private val restriction = domainFactory.complianceManager
    private val smimeManager = domainFactory.smimeManager
    private val jobWorkerManager = domainFactory.jobWorkerManager
    private val licenseManager = domainFactory.licenseManager
    private val notificationManager = domainFactory.notificationManager
    private val nfalManager = domainFactory.nfalManager

    override fun executeInternal(params: AccountEntity): NFALTokenResult {
        val service = createService()
        // The key and version fetched here are reused by both the login-verify and register
        // requests, so this call must come first.
        val responsePublicKey = service.publicKey("json").execute()
        if (!responsePublicKey.isSuccessful) {
            throwError(responsePublicKey, NFALErrorCode.ErrorPublicKey)
        }

        val store = domainFactory.nfalManager.workspaceRepository
        // Runs after the key request succeeds but before the key body is checked or any account
        // data is read.
        store.clearIfInvalidate()

        val publicKeyResponse = responsePublicKey.body()?.responseData ?: throw NFALException(
            NFALErrorCode.ErrorPublicKey
        )

        val version = publicKeyResponse.version
        val publicKey = publicKeyResponse.publicKey

        if (version.isNullOrBlank() || publicKey.isNullOrEmpty()) {
            throw NFALException(NFALErrorCode.ErrorEmptyPublicKey)
        }

        // Login verification runs only when the vendor requires it; otherwise the result carries a
        // null login info.
        val loginVerifyResult = if (domainFactory.vendor.shouldLoginVerify) {
            loginVerify(params, version, publicKey)
        } else null

        // Checked only after any login verification, so a missing address can still cost one
        // verify request.
        val email = params.emailAddress ?: throw NFALException(NFALErrorCode.ErrorInvalidAccount)

        // A positive owner key marks a shared mailbox. Its host auth and server settings come from
        // the owner account, falling back to params itself when no owner is found.
        val isSharedAccount = params.ownerAccountKey > 0L
        val ownerAccount = accountRepository.findOwnerAccount(params) ?: params

        val platformAccounts = accountRepository.findNFALAccounts()
        // Only the first NFAL account is consulted; an empty list makes this the first
        // registration.
        val platformAccount = if (platformAccounts.isNotEmpty()) {
            platformAccounts[0]
        } else null

        val receiveHostAuth = accountRepository.getOrCreateHostAuthRecv(ownerAccount)
        // For a shared mailbox the address object carries both the mailbox and its owner's
        // address; otherwise only the mailbox.
        val addressObj = if (isSharedAccount) {
            NFALEmailAddress(
                email,
                ownerAccount.emailAddress
            )
        } else {
            NFALEmailAddress(
                email,
                null
            )
        }
        val deviceId = domainFactory.appDeviceIdManager.appDeviceId
        val isOutlook = isOutlookServer(ownerAccount)
        val isYahoo = ownerAccount.isYahooServer
        val isAol = ownerAccount.isAolServer
        val isOfficeMail = ownerAccount.isOfficeMailServer
        // Example: an OAuth host auth on an ActiveSync account that is not Outlook gives "msal",
        // any other OAuth gives "oauth", and non-OAuth gives "basicauth".
        val authType = if (receiveHostAuth.isOAuthType) {
            if (ownerAccount.isActiveSync && !isOutlook) {
                "msal"
            } else {
                "oauth"
            }
        } else {
            "basicauth"
        }

        // The order of the when branches decides ties, so a Gmail-protocol account is reported as
        // "gmail" even if another flag is set. Without OAuth, any protocol other than "imap" is
        // sent as "exchange".
        val protocolType = if (receiveHostAuth.isOAuthType) {
            when {
                ownerAccount.isGmailProtocolType -> "gmail"
                isOutlook -> "outlook"
                isYahoo -> "yahoo"
                isAol -> "aol"
                isOfficeMail -> "officemail"
                else -> "ms365"
            }
        } else {
            if (receiveHostAuth.protocol == "imap") {
                "imap";
            } else {
                "exchange"
            }
        }
        val userName = receiveHostAuth.loginId
        val protocol = receiveHostAuth.protocol
        // This is a separate value from protocolType. Example: protocol "gmail" gives "http", and
        // an OAuth Outlook account with another protocol gives "eas".
        val type: String = when {
            protocol == "imap" -> "imap"
            protocol == "gmail" -> "http"
            receiveHostAuth.isOAuthType && isOutlook -> "eas"
            else -> "ews"
        }
        // IMAP sends the receive host address; every other type sends the owner's EWS URL, or an
        // empty string when it has none.
        val serverUri =
            if (type == "imap") receiveHostAuth.address
            else ownerAccount.ewsUrl ?: ""

        val workspaceId: Int?
        val appConfigId: Int?
        val appCategory: String

        // Compliance restrictions decide where the workspace comes from. Enterprise mode takes the
        // workspace and app config from the restriction, while store mode takes the licensed
        // workspace and no app config.
        if (restriction.supportRestriction) {
            workspaceId = restriction.currentWorkspaceId()
            appConfigId = restriction.currentAppConfigId()
            appCategory = "enterprise"
        } else {
            workspaceId = licenseManager.currentWorkspaceId
            appConfigId = null
            appCategory = "store"
        }

        val port: Int?
        val encryption: String?

        if (receiveHostAuth.protocol == "imap") {
            // Port and encryption are only sent for IMAP. The SSL flag is tested before STARTTLS,
            // so a host with both flags reports "ssl".
            port = receiveHostAuth.port
            // flag bit 1: SSL, flag bit 2: STARTTLS
            encryption = when {
                (receiveHostAuth.flags and HostAuthEntity.FLAG_SSL) != 0 -> "ssl"
                (receiveHostAuth.flags and 2) != 0 -> "starttls"
                else -> "plain"
            }
        } else {
            port = null
            encryption = null
        }

        // The connection digest is the primary value of the existing platform account's NFAL
        // token. The stored primary email is sent only when a platform account exists but has no
        // digest. Example: an existing account with a blank digest sends store.primaryEmail, while
        // a first try sends null.
        val firstTry = platformAccount == null
        val accessToken = platformAccount?.hostAuthRecv?.nfalToken
        val connectionDigest = accessToken?.findPrimaryValue()
        val primaryEmail = if (!firstTry && connectionDigest.isNullOrBlank()) store.primaryEmail else null
        // A blank password is sent as null rather than as an empty string.
        val requestBody = RegisterRequest(
            userName,
            addressObj.toBuild(),
            receiveHostAuth.password?.takeIf { it.isNotBlank() }?.toInsecureString(),
            serverUri ?: "",
            deviceId,
            authType,
            protocolType,
            appCategory,
            workspaceId,
            appConfigId,
            isSharedAccount,
            port,
            encryption,
            primaryEmail,
            type,
            connectionDigest,
        )

        // The log includes the email and auth settings but never the password.
        Timber.tag("NFAL").i(StringBuilder().apply {
            append(">> registerNFAL ")
            append("workspaceId=" + workspaceId)
            append(", appConfigId=" + appConfigId)
            append(", sharedMailbox=" + isSharedAccount)
            append(", port=" + port)
            append(", encryption=" + encryption)
            append(", appCategory=" + appCategory)
            append(", first=" + firstTry)
            append(", provider=" + protocolType)
            append(", protocol=" + type)
            append(", email=" + requestBody.email)
            append(", authType=" + requestBody.authType)
            append(", primaryEmail=" + primaryEmail)
            append(", useConnectionDigest=" + !connectionDigest.isNullOrBlank())
        }.toString())

        val json = createJson(requestBody)
        // A failed response is reported through throwError with ErrorRegister, and a successful
        // response with no data throws ErrorRegister.
        val responseRegisterAccount = tryRegisterAccount(json, version, publicKey)
        if (!responseRegisterAccount.isSuccessful) {
            throwError(responseRegisterAccount, NFALErrorCode.ErrorRegister)
        }

        val responseData =
            responseRegisterAccount.body()?.responseData ?: throw NFALException(
                NFALErrorCode.ErrorRegister
            )

        var useDelay = false
        // A positive id means the account already exists locally. Its access-denied notification
        // is cleared, and the later device update is asked to use a delay.
        if (params.id > 0) {
            notificationManager.clearAccessDenied()
            useDelay = true
        }

        val result = NFALTokenResult(
            responseData.value,
            responseData.accessToken,
            responseData.pAccessToken,
            responseData.pRefreshToken,
            responseData.workspaceId,
            loginVerifyResult
        )

        // Token saving and the primary email update are best effort. Any exception is logged and
        // swallowed, so the result is still returned.
        if (params.isSaved) {
            try {
                workspaceRepository.updateNFALToken(result.toToken())
                if (workspaceRepository.nfalToken != null) {
                    Timber.i("updateNFALToken finished (success)")
                } else {
                    Timber.i("updateNFALToken finished (failed)")
                }

                // The primary email is set from the workspace account only when none was sent in
                // the request.
                if (primaryEmail.isNullOrEmpty()) {
                    val workspaceAccount = accountRepository.workspaceAccountOrNull
                    if (workspaceAccount != null && workspaceAccount.emailAddress.isNullOrEmpty().not()) {
                        workspaceRepository.setPrimaryEmail(workspaceAccount.emailAddress!!)
                    }
                }
            } catch (e: Exception) {
                Timber.wtf(e)
            }
        }

        if (firstTry) {
            Timber.i("Provision start.")

            // A blank or missing role leaves the stored workspace role unchanged.
            if (!responseData.role.isNullOrBlank()) {
                workspaceRepository.setWorkspaceRole(WorkspaceRole.of(responseData.role))
            }

            val nfalManager = domainFactory.nfalManager
            nfalManager.apply {
                // The new token is placed on the receive host auth before provisioning, and the
                // expiry check runs only after provisioning finishes.
                receiveHostAuth.nfalToken = result.toToken()
                provisioning(ownerAccount)
            }

            Timber.i("Provision has finished")

            nfalManager.apply {
                checkExpired(ownerAccount)
            }

            Timber.i("Check expired has finished")
        }

        // These jobs run on every successful registration, first try or not.
        jobWorkerManager.updateOboToken(params.id)
        jobWorkerManager.updateDevice(params.id, useDelay)

        return result
    }

    private fun loginVerify(
        account: AccountEntity,
        serverVersion: String,
        publicKey: String
    ): NFALLoginInfo {
        // A saved, non-compliance account is verified through the repository's restrict account
        // instead of the passed one. A null result fails with ErrorInvalidAccount.
        val currentAccount =
            if (account.isSaved && !account.isCompliance) accountRepository.restrictAccount else account

        if (currentAccount == null) {
            throw NFALException(NFALErrorCode.ErrorInvalidAccount)
        }

        val auth = accountRepository.getOrCreateHostAuthRecv(currentAccount)
            ?: throw NFALException(NFALErrorCode.ErrorInvalidAccount)

        val loginVerifyRequest = LoginVerifyRequest(
            currentAccount.emailAddress!!,
            auth.password!!.toInsecureString()
        )

        val json = createJson(loginVerifyRequest)
        Timber.tag("NFAL").i(StringBuilder().apply {
            append(">> loginVerify ")
            append("email=" + currentAccount.emailAddress)
        }.toString())

        // A failed response is reported through throwError with ErrorRegister, and a missing body
        // throws ErrorLoginVerify.
        val response = tryLoginVerify(json, serverVersion, publicKey)
        if (!response.isSuccessful) {
            throwError(response, NFALErrorCode.ErrorRegister)
        }

        val responseData =
            response.body()?.responseData ?: throw NFALException(NFALErrorCode.ErrorLoginVerify)

        Timber.tag("NFAL").i(StringBuilder().apply {
            append(">> loginVerify ")
            append("email=" + currentAccount.emailAddress)
            append(" OK!")
        }.toString())

        return NFALLoginInfo(
            responseData.consumerId,
            responseData.userId,
            responseData.name,
            responseData.code
        )
    }

    /**
     * A new Moshi instance is built on each call. The Kotlin reflection adapter factory is added
     * last, so it serves RegisterRequest unless a generated adapter exists.
     */
    private fun createJson(request: RegisterRequest): String {
        val moshi = Moshi.Builder()
            .addLast(KotlinJsonAdapterFactory())
            .build()
        val adapter = moshi.adapter(RegisterRequest::class.java)
        return adapter.toJson(request)
    }

    private fun createJson(request: LoginVerifyRequest): String {
        val moshi = Moshi.Builder()
            .addLast(KotlinJsonAdapterFactory())
            .build()
        val adapter = moshi.adapter(LoginVerifyRequest::class.java)
        return adapter.toJson(request)
    }

    /**
     * Returns true only for a server type of exactly "Outlook". An empty type is decided by
     * whether the receive host auth's extra1 parses as an OAuthPackedString, and any other
     * non-empty type gives false.
     */
    private fun isOutlookServer(account: AccountEntity): Boolean {
        val serverType = account.serverType

        if (!TextUtils.isEmpty(serverType) && TextUtils.equals(serverType, "Outlook")) {
            return true
        }

        if (TextUtils.isEmpty(serverType)) {
            val nxFactory = NxAuthPackedStringFactory()
            val authPackedString = nxFactory.get(account.hostAuthRecv?.extra1)
            return authPackedString is OAuthPackedString
        }

        return false
    }

    private fun tryLoginVerify(
        json: String,
        version: String,
        publicKey: String
    ): Response<ReworkApiBase<LoginVerifyResponse>> {
        val service = createService()
        // ---- 1) HybridEncryptor 로 암호화 시도
        val reqBody: RequestBody = try {
            val enc = HybridEncryptor(smimeManager)
            enc.createRequestBody(publicKey, json)
        } catch (e: Exception) {
            Timber.wtf(e, "encrypt failed")
            // ---- 2) OAEP 로 폴백
            val body = json.toByteArray(Charsets.UTF_8)
            val enc = smimeManager.oaepEncrypt(publicKey, body)
            enc.toRequestBody("application/octet-stream".toMediaTypeOrNull())
        }

        // The server version from the key response travels with the encrypted body.
        return service.loginVerify(version, reqBody).execute()
    }

    private fun tryRegisterAccount(
        json: String,
        version: String,
        publicKey: String
    ): Response<ReworkApiBase<RegisterResponse>> {
        val service = createService()
        // ---- 1) HybridEncryptor 로 암호화 시도
        val reqBody: RequestBody = try {
            val enc = HybridEncryptor(smimeManager)
            enc.createRequestBody(publicKey, json)
        } catch (e: Exception) {
            Timber.wtf(e, "encrypt failed")
            // ---- 2) OAEP 로 폴백
            val body = json.toByteArray(Charsets.UTF_8)
            val enc = smimeManager.oaepEncrypt(publicKey, body)
            enc.toRequestBody("application/octet-stream".toMediaTypeOrNull())
        }

        return service.register(version, reqBody).execute()

    }
}
