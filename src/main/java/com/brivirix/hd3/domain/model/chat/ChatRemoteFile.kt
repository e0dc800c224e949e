package com.brivirix.hd3.domain.model.chat

import android.net.Uri

/**
 * A chat file: an upload known by its digest [key], or a link when [fileLink] is set. An upload
 * that replaces a file carries the server's temporary digest as [replaceFileKey].
 */
data class ChatRemoteFile(
    val key: String,
    val fileName: String,
    val fileSize: Int,
    val localUri: Uri? = null,
    val remoteUri: String? = null,
    val fileType: String,
    val dimension: String? = null,
    val verify: String? = null,
    val replaceFileKey: String? = null,
    val fileLink: String? = null,
    val storageProvider: String? = null,
    val sender: String? = null,
    val chatRoomId: Long? = null,
    val updateTime: Long = 0,
    val parent: ChatFileParent? = null,
)
