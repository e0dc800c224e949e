/*
 * hasChatPhoto returns whatever the wrapped file's exists check reports at call time.
 */
package com.brivirix.hd3.domain.model.chat

import com.brivirix.hd3.domain.platform.cypher.file.IFile

/**
 * A new photo for a room.
 */
data class ChatPhoto(val fileName: String, val file: IFile, val contentType: String) {
    fun hasChatPhoto(): Boolean = file.exists()
}
