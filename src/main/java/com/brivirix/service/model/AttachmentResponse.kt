/*
 * Models the two attachment shapes in a chat response as subclasses of one sealed type, so a
 * `when` over an AttachmentResponse must handle both. Moshi's Json annotations map the snake_case
 * payload keys onto camelCase properties.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

sealed class AttachmentResponse {
    /**
     * Every field except fileName is nullable, so a partial attachment record still builds. The
     * file_digest key lands in fileKey.
     */
    data class ReworkChatAttachmentResponse(
        @Json(name = "file_type") val fileType: String?,
        @Json(name = "file_name") val fileName: String,
        @Json(name = "file_digest") val fileKey: String?,
        @Json(name = "file_size") val fileSize: Int?,
        @Json(name = "mimetype") val mimeType: String?,
        val dimension: String?,
        val verify: String?,
        val sender: String?,
        @Json(name = "chat_room_id") val chatRoomId: Long?,
        @Json(name = "update_time") val updateTime: String?,
        @Json(name = "parent_object_id") val parentObjectId: String?,
        @Json(name = "object_id") val objectId: String?,
        @Json(name = "type") val type: String?,
        @Json(name = "file_url") val fileUrl: String?,
        @Json(name = "storage_provider") val storageProvider: String?

    ) : AttachmentResponse()

    /**
     * Unlike the attachment form, type, URL, name, size and mimetype are non-null here, so a
     * payload lacking them cannot build this class.
     */
    data class ReworkChatFileLinkResponse(
            @Json(name = "file_type") val fileType: String,
            @Json(name = "file_url") val fileUrl: String,
            @Json(name = "storage_provider") val storageProvider: String?,
            @Json(name = "file_name") val fileName: String,
            @Json(name = "file_size") val size: Int,
            @Json(name = "mimetype") val mimetype: String,
            val sender: String?,
            @Json(name = "chat_room_id") val chatRoomId: Long?,
            @Json(name = "update_time") val updateTime: String?,
            @Json(name = "parent_object_id") val parentObjectId: String?,
            @Json(name = "object_id") val objectId: String?,
            @Json(name = "type") val type: String?

    ) : AttachmentResponse()

    companion object {
        // The two file-type strings, "file" and "link", are kept on the sealed parent so either
        // subclass can refer to them.
        val FILETYPE_FILE = "file"
        val FILETYPE_LINK = "link"
    }
}
