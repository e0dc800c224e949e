/*
 * Obtains a document-viewer key for a stored attachment and builds the viewer URL for such a key.
 * attachmentOpen first reuses the key cached on the attachment if the service confirms it is still
 * valid. Otherwise it fills in a missing message id, takes credentials and an EWS endpoint from
 * the account's receive host auth, requests a new key and caches any non-empty result. Both the
 * service and the viewer URL come from vendor URLs or from compliance configuration, depending on
 * vendor.isSupportKolon(). Failures surface as KolonException with codes -100, -300 or -400.
 */
package com.brivirix.service.manager

import android.content.Context
import android.text.TextUtils

import com.brivirix.hd3.domain.manager.FetchEmailBodyManager
import com.brivirix.hd3.domain.manager.SynapAttachmentManager
import com.brivirix.hd3.domain.manager.UserAgentManager
import com.brivirix.hd3.domain.model.SearchType
import com.brivirix.hd3.domain.model.SynapAttachmentInfo
import com.brivirix.hd3.domain.model.kolon.KolonException
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.repository.AttachmentRepository
import com.brivirix.hd3.domain.repository.ComplianceRepository
import com.brivirix.nfm.NFMVendor
import com.brivirix.service.api.SynapAttachmentService
import com.brivirix.service.model.Account
import com.brivirix.service.model.AttachmentKeyRequest
import com.brivirix.service.model.GatewayServerUrl
import com.brivirix.service.model.HostAuth
import com.brivirix.service.model.ViewServerUrl
import timber.log.Timber

class SynapAttachmentManagerImpl(
        private val context: Context,
        private val vendor: NFMVendor,
        private val complianceRepository: ComplianceRepository,
        private val accountRepository: AccountRepository,
        private val fetchMessageBody: FetchEmailBodyManager,
        private val attachmentRepository: AttachmentRepository,
        private val userAgentManager: UserAgentManager
) : SynapAttachmentManager {

    override suspend fun attachmentOpen(account: AccountEntity, request: SynapAttachmentInfo): String {
        // An unknown attachment id fails with -300 before any network call is made.
        val attachment = attachmentRepository.getAttachment(request.attachmentId) ?: throw KolonException(-300)
        val synapKey = attachment.synapKey
        val service = createService()

        // A null or empty cached key skips the validity check and goes straight to requesting a
        // new key.
        if (!synapKey.isNullOrEmpty()) {
            val isValid = service.checkSynapKeyValid(synapKey)
            if (isValid) {
                return synapKey
            }
        }

        // The backfill runs only for email searches that lack an internetMessageId. It writes the
        // fetched serverMessageId back into the caller's request object, and any fetch failure or
        // missing id becomes -300.
        if (request.searchType == SearchType.Email.ordinal) {
            if (request.internetMessageId.isNullOrEmpty()) {
                // backfill
                val messageEntity = try {
                    fetchMessageBody.fetchBody(account, request.itemId)
                } catch (e: Exception) {
                    Timber.wtf(e)
                    throw KolonException(-300)
                }
                val serverMessageId = messageEntity?.serverMessageId ?: throw KolonException(-300)
                request.internetMessageId = serverMessageId
            }
        }

        val hostAuth = accountRepository.getOrCreateHostAuthRecv(account)
                ?: throw KolonException(-300, "Invalid - hostauth")
        // An empty user agent on the host auth falls back to the default one.
        val userAgent = if (TextUtils.isEmpty(hostAuth.userAgent)) {
            userAgentManager.getDefaultUserAgent()
        } else {
            hostAuth.userAgent
        }

        // These checks are what make the later loginId!! and password!! dereferences hold.
        if (userAgent == null || hostAuth.loginId == null || hostAuth.password == null) {
            throw KolonException(-400, "Invalid - hostauth info")
        }

        val ewsUrl = if (!account.ewsUrl.isNullOrBlank()) {
            account.ewsUrl!!
        } else {
            "https://${hostAuth.address}/EWS/Exchange.asmx"
        }

        // The trust-all flag is read from the same source as the endpoint: the account when it
        // supplies its own EWS URL, the host auth otherwise.
        val auth = if (vendor.isSupportKolon()) {
            null
        } else {
            val ewsUseTrustAll = if (!account.ewsUrl.isNullOrBlank()) {
                account.ewsUseTrustAll
            } else {
                hostAuth.shouldTrustAllServerCerts()
            }

            HostAuth(ewsUrl, ewsUseTrustAll)
        }

        // With no EWS attachment id, the key is looked up through the message or calendar
        // identifiers. When the id is present, those identifiers are sent as null and only the
        // attachment id, file name and size identify the file.
        val response = if (attachment.ewsAttachmentId.isNullOrEmpty()) {
            service.attachmentKey(AttachmentKeyRequest(
                    searchType = request.searchType,
                    internetMessageId = request.internetMessageId,
                    calUid = request.calUid,
                    instanceId = request.instanceId,
                    attachmentId = attachment.ewsAttachmentId,
                    fileName = request.fileName,
                    fileSize = request.fileSize,
                    account = Account(hostAuth.loginId!!, hostAuth.password!!.toInsecureString(), ewsUrl, userAgent),
                    hostAuth = auth
            ))

        } else {
            service.attachmentKey(AttachmentKeyRequest(null, null, null, null, attachment.ewsAttachmentId, request.fileName, request.fileSize,
                    Account(hostAuth.loginId!!, hostAuth.password!!.toInsecureString(), ewsUrl, userAgent),
                    auth))
        }

        // An empty key is returned but not cached, so the next open requests it again. A missing
        // key in a successful response fails as "Failed"; an unsuccessful response fails as
        // "Error", both carrying the message and headers.
        if (response.isSuccessful) {
            val key = response.body()?.key
            if (key != null) {
                if (key.isNotEmpty()) {
                    attachmentRepository.updateSynapKey(attachment, key)
                }
                return key
            }
            throw KolonException(-100, "Failed", response.message() + ", " + response.headers())
        }

        throw KolonException(-100, "Error", response.message() + ", " + response.headers())
    }

    /**
     * For non-Kolon vendors, a missing configuration block, gateway URL or viewer URL each fails
     * with -300.
     */
    private fun createService(): SynapAttachmentService {
        if (vendor.isSupportKolon()) {
            return SynapAttachmentService.kolonService(GatewayServerUrl(vendor.kolonApiUrl()), ViewServerUrl(vendor.attachmentViewServiceUrl()))
        } else {
            val configure = complianceRepository.createCompliance().docViewerServerConfigurations
                    ?: throw KolonException(-300, "Invalid - configure")
            val serverUrl = configure.gatewayServerUrl ?: throw KolonException(-300, "Invalid - gateway server")
            val viewUrl = configure.viewerServerUrl ?: throw KolonException(-300, "Invalid - viewer server")
            return SynapAttachmentService.reworkService(GatewayServerUrl(serverUrl), ViewServerUrl(viewUrl))
        }
    }

    /**
     * Kolon vendors get a fixed doc.html path under the vendor's view service URL. Other vendors
     * build the URL from the compliance viewer server URL and fail with -300 when it is missing.
     */
    override fun viewServerUrl(synapKey: String): String {
        if (vendor.isSupportKolon()) {
            return "${vendor.attachmentViewServiceUrl()}/SynapDocViewServer/viewer/doc.html?key=$synapKey&contextPath=/SynapDocViewServer"
        }

        val configure = complianceRepository.createCompliance().docViewerServerConfigurations
                ?: throw KolonException(-300, "Invalid - configure")
        val viewerServerUrl = configure.viewerServerUrl ?: throw KolonException(-300, "Invalid - view server")
        return ViewServerUrl(viewerServerUrl).createViewUrl(synapKey)
    }
}
