// Stand-in for what the app hands the Synap viewer manager (test scope): its stored attachments and
// mail messages, the account's receive settings, the user agent and the viewer configuration, in
// memory, with every viewer address pointed at the Synap stand-in on 127.0.0.1.
package com.brivirix.app.cloud

import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.AttachmentEntity
import com.brivirix.hd3.domain.entity.HostAuthEntity
import com.brivirix.hd3.domain.entity.MessageEntity
import com.brivirix.hd3.domain.manager.FetchEmailBodyManager
import com.brivirix.hd3.domain.manager.UserAgentManager
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.repository.AttachmentRepository
import com.brivirix.hd3.domain.repository.ComplianceRepository
import com.brivirix.hd3.domain.restriction.Compliance
import com.brivirix.hd3.domain.restriction.DocViewerServerConfigurations
import com.brivirix.nfm.NFMVendor
import com.brivirix.service.manager.SynapAttachmentManagerImpl
import java.lang.reflect.Proxy

class SynapApp(private val cloud: CloudApp, kolon: Boolean, kolonUrl: String, gatewayUrl: String?, viewerUrl: String?) {
    val attachments = mutableMapOf<Long, AttachmentEntity>()
    /** Mail messages on the mail server by item id. */
    val messages = mutableMapOf<String, MessageEntity>()
    val hostAuth = HostAuthEntity()

    private val attachmentRepository = object : AttachmentRepository {
        override fun getAttachment(id: Long) = attachments[id]
        override fun updateSynapKey(attachment: AttachmentEntity, key: String) {
            attachments[attachment.id] = attachment.copy(synapKey = key)
        }
    }

    private val fetchBody = object : FetchEmailBodyManager {
        override suspend fun fetchBody(account: AccountEntity, itemId: String?) = messages[itemId]
    }

    private val userAgent = object : UserAgentManager {
        override fun getDefaultUserAgent() = "MailApp/1.0"
    }

    private val compliance = object : ComplianceRepository {
        override fun createCompliance() = Compliance(docViewerServerConfigurations = DocViewerServerConfigurations(gatewayUrl, viewerUrl))
    }

    // Interim until the app stand-in core lands: only the members the viewer reads answer.
    private val vendor = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NFMVendor::class.java)) { _, m, _ ->
        when (m.name) {
            "isSupportKolon" -> kolon
            "kolonApiUrl", "attachmentViewServiceUrl" -> kolonUrl
            else -> throw UnsupportedOperationException(m.name)
        }
    } as NFMVendor

    private val accountRepository = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AccountRepository::class.java)) { _, m, _ ->
        if (m.name == "getOrCreateHostAuthRecv") hostAuth else throw UnsupportedOperationException(m.name)
    } as AccountRepository

    fun synapManager() = SynapAttachmentManagerImpl(cloud.context, vendor, compliance, accountRepository, fetchBody, attachmentRepository, userAgent)
}
