/*
 * Holds one file of a stored chat item and maps it to the ChatRemoteFile form that the write APIs
 * take. fileKey becomes key and contentType becomes fileType.
 */
package com.brivirix.hd3.domain.entity

import com.brivirix.hd3.domain.model.chat.ChatRemoteFile

/**
 * A file of a stored chat item: an upload known by [fileKey], or a link when [fileLink] is set.
 */
data class ChatFileEntity(
    val fileKey: String,
    val fileName: String,
    val fileSize: Int,
    val contentType: String,
    val dimension: String? = null,
    val verify: String? = null,
    val fileLink: String? = null,
    val storageProvider: String? = null,
)

/**
 * Every field is copied across and only the names change, so a link file keeps its fileLink and
 * storageProvider.
 */
fun ChatFileEntity.toChatRemoteFile(): ChatRemoteFile = ChatRemoteFile(
    key = fileKey,
    fileName = fileName,
    fileSize = fileSize,
    fileType = contentType,
    dimension = dimension,
    verify = verify,
    fileLink = fileLink,
    storageProvider = storageProvider
)
