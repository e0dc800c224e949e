/*
 * Immutable bundle of an attachment's identifiers, name, size and Account.
 */
package com.brivirix.service.model

/**
 * attachmentId, fileName, fileSize and account have no defaults, so callers must pass them; the
 * other fields start as null.
 */
data class AttachmentKeyRequest(
    val searchType: Int? = null,
    val internetMessageId: String? = null,
    val calUid: String? = null,
    val instanceId: String? = null,
    val attachmentId: String?,
    val fileName: String?,
    val fileSize: Long,
    val account: Account,
    val hostAuth: HostAuth? = null
)
