package com.brivirix.hd3.domain.model

/**
 * The attachment to open in the viewer: its stored id, where it is found ([searchType] as a
 * [SearchType] ordinal, the mail's [itemId] and [internetMessageId], or the calendar's [calUid] and
 * [instanceId]), its name and size.
 */
data class SynapAttachmentInfo(
    val attachmentId: Long,
    val searchType: Int,
    val itemId: String?,
    var internetMessageId: String?,
    val calUid: String?,
    val instanceId: String?,
    val fileName: String?,
    val fileSize: Long,
)
