/*
 * Moshi decodes one reply attachment into this class; the JSON key file_digest fills fileKey, and
 * dimension and verify may be null.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatReplyAttachmentResponse(
    @Json(name = "file_name") val fileName: String,
    @Json(name = "file_digest") val fileKey: String,
    @Json(name = "file_size") val size: Int,
    @Json(name = "mimetype") val mimetype: String,
    val dimension: String?,
    val verify: String?,
)
