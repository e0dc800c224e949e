package com.brivirix.hd3.domain.manager

import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.model.SynapAttachmentInfo

/**
 * Opens mail attachments in the Synap document viewer.
 */
interface SynapAttachmentManager {
    /**
     * The viewer key of the attachment: the stored one while the viewer still knows it, else a
     * new one from the conversion gateway. Failures raise KolonException.
     */
    suspend fun attachmentOpen(account: AccountEntity, request: SynapAttachmentInfo): String

    /** The viewer page address for [synapKey]. */
    fun viewServerUrl(synapKey: String): String
}
