/*
 * Chat files and their previews are addressed by room id plus file key, and those two calls return
 * non-null files. createFile, by contrast, may yield null.
 */
package com.brivirix.hd3.domain.manager

import android.net.Uri
import com.brivirix.hd3.domain.platform.cypher.file.IFile
import java.io.File

/**
 * Where the app keeps its files.
 */
interface FileManager {
    val cacheDir: File

    fun createChatFile(chatRoomId: Long, fileKey: String): IFile

    fun createChatFilePreview(chatRoomId: Long, fileKey: String): IFile

    /**
     * A copy of [file] under [name] in the app's files, or null when it cannot be made.
     */
    fun createFile(name: String, file: IFile): IFile?

    fun createCacheTempFile(destPrefix: String): IFile

    /**
     * A URI other apps may read [file] through.
     */
    fun createExternalAccessUri(file: File): Uri
}
