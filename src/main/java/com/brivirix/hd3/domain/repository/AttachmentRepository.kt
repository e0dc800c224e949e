/*
 * Reads a stored attachment by id, with a nullable result, and stores a synap key for one.
 */
package com.brivirix.hd3.domain.repository

import com.brivirix.hd3.domain.entity.AttachmentEntity

/**
 * The stored attachments of the app's mail.
 */
interface AttachmentRepository {
    fun getAttachment(id: Long): AttachmentEntity?

    fun updateSynapKey(attachment: AttachmentEntity, key: String)
}
