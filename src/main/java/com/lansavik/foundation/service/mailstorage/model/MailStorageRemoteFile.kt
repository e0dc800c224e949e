package com.lansavik.foundation.service.mailstorage.model

/**
 * A file kept in the mail storage, downloadable at [downloadUrl] until [expiresAt] ("yyyy-MM-dd")
 * for [downloadLimit] downloads (0 = unlimited).
 */
data class MailStorageRemoteFile(
    val uploadId: String,
    val downloadUrl: String,
    val filename: String,
    val size: Long,
    val fileId: String,
    val expiresAt: String?,
    val downloadLimit: Int,
)
