/*
 * Attachment list plus a total count read separately from total_count.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatFileListResponse(
    val list: List<AttachmentResponse.ReworkChatAttachmentResponse>,
    @Json(name = "total_count") val total: Int,
)
