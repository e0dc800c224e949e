/*
 * Defines two Moshi-mapped chat attachment request bodies under one sealed type, so a `when` over
 * AttachmentType must handle both the link variant and the uploaded-file variant.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

sealed class AttachmentType {
    data class ReworkChatFileLinkRequest(
        @Json(name = "file_type") val fileType: String,
        @Json(name = "file_url") val fileUrl: String,
        @Json(name = "storage_provider") val storageProvider: String?,
        @Json(name = "file_name") val fileName: String,
        @Json(name = "file_size") val size: Int,
        @Json(name = "mimetype") val mimetype: String
    ) : AttachmentType()

    data class ReworkChatAttachmentRequest(
        @Json(name = "file_type") val fileType: String?,
        @Json(name = "file_name") val fileName: String,
        @Json(name = "file_digest") val fileKey: String,
        @Json(name = "file_size") val size: Int,
        @Json(name = "mimetype") val mimetype: String,
        val dimension: String?,
        val verify: String?,
        @Json(name = "temp_digest") val replaceFileKey: String
    ) : AttachmentType()

    companion object {
        val FILETYPE_LINK = "link"

        val FILETYPE_FILE = "file"
    }
}
