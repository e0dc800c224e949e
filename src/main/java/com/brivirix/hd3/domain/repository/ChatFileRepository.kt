/*
 * Declares the two ways local chat file copies are dropped: all at once, or for the changed files
 * of one room.
 */
package com.brivirix.hd3.domain.repository

import com.brivirix.hd3.domain.entity.ChatRoomEntity
import com.brivirix.hd3.domain.model.chat.ChatFileChange

/**
 * The app's chat files on the device.
 */
interface ChatFileRepository {
    fun deleteAllFiles()

    /**
     * Drops the local copies of [files], which changed on the server.
     */
    fun invalidFiles(chatRoom: ChatRoomEntity, files: List<ChatFileChange>)
}
