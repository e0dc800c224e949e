package com.brivirix.hd3.domain.model.drive

import com.brivirix.hd3.domain.model.cloudstorage.AttachmentLinkShareOptions

/**
 * A link to an attachment kept in the office mail storage.
 */
data class OfficeMailStorageShareLink(
    val url: String,
    val filename: String,
    val size: Long,
    val storageType: StorageType,
    override val contentUri: String,
    val uploadedFileId: String,
    val attachmentOptions: AttachmentLinkShareOptions,
    override val state: CloudShareLinkState,
) : CloudShareLink()
