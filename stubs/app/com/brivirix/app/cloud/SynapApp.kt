// Stand-in for what the app hands the Synap viewer manager (test scope): its stored attachments and
// mail messages and its user agent, in memory, beside the stand-in core's vendor, compliance and
// accounts, with every viewer address pointed at the Synap stand-in on 127.0.0.1.
package com.brivirix.app.cloud

import com.brivirix.app.App
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.AttachmentEntity
import com.brivirix.hd3.domain.entity.MessageEntity
import com.brivirix.hd3.domain.manager.FetchEmailBodyManager
import com.brivirix.hd3.domain.manager.UserAgentManager
import com.brivirix.hd3.domain.repository.AttachmentRepository
import com.brivirix.hd3.domain.restriction.Compliance
import com.brivirix.hd3.domain.restriction.DocViewerServerConfigurations
import com.brivirix.service.manager.SynapAttachmentManagerImpl

/**
 * The Kolon vendor uses [kolonUrl] for both its gateway and viewer; otherwise the managed
 * configuration names [gatewayUrl] and [viewerUrl].
 */
class SynapApp(private val app: App, kolon: Boolean, kolonUrl: String, gatewayUrl: String?, viewerUrl: String?) {
    val attachments = mutableMapOf<Long, AttachmentEntity>()
    /** Mail messages on the mail server by item id. */
    val messages = mutableMapOf<String, MessageEntity>()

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

    init {
        app.vendor.kolon = kolon
        app.vendor.kolonUrl = kolonUrl
        app.vendor.attachmentViewUrl = kolonUrl
        app.compliance.compliance = Compliance(docViewerServerConfigurations = DocViewerServerConfigurations(gatewayUrl, viewerUrl))
    }

    fun synapManager() =
        SynapAttachmentManagerImpl(app.context, app.vendor, app.compliance, app.accounts, fetchBody, attachmentRepository, userAgent)
}
