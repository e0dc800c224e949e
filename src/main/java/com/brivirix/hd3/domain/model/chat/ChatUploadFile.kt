package com.brivirix.hd3.domain.model.chat

import android.net.Uri

/**
 * A file the user picked to send in [chatRoomId], under [rename] when set.
 */
data class ChatUploadFile(
    val chatRoomId: Long,
    val fileName: String,
    val fileUri: Uri,
    val fileType: String?,
    val dimension: String?,
    val rename: String?,
)
