// Stand-in for the foundation module's office-mail storage manager (test scope): keeps the
// uploaded files' bytes in memory, under download addresses below its endpoint.
package com.brivirix.app.cloud

import com.lansavik.foundation.service.mailstorage.manager.MailStorageManager
import com.lansavik.foundation.service.mailstorage.model.MailStorageFile
import com.lansavik.foundation.service.mailstorage.model.MailStorageFileUploadState
import com.lansavik.foundation.service.mailstorage.model.MailStorageRemoteFile
import com.lansavik.foundation.service.mailstorage.model.MailStorageUploadInfo
import java.io.File
import java.time.LocalDate
import java.util.UUID

/** Files are kept [keepDays] days and may be downloaded [downloadLimit] times. */
class CloudMailStorage(val endpointUrl: String, private val keepDays: Long = 7, private val downloadLimit: Int = 10) : MailStorageManager {
    val stored = mutableMapOf<String, Pair<String, ByteArray>>()

    override suspend fun uploadPrepare(files: List<MailStorageFile>) = files.map { MailStorageUploadInfo(it.filename, UUID.randomUUID().toString()) }

    override suspend fun fileUpload(files: List<MailStorageFile>, onState: (MailStorageFile) -> Unit): List<MailStorageRemoteFile> =
        files.mapNotNull { file ->
            try {
                val bytes = File(file.filename).readBytes()
                file.state = MailStorageFileUploadState.Uploading(100)
                onState(file)
                val id = UUID.randomUUID().toString()
                val name = File(file.filename).name
                synchronized(stored) { stored[id] = name to bytes }
                MailStorageRemoteFile(file.uploadId!!, "$endpointUrl/files/$id", name, bytes.size.toLong(), id,
                    LocalDate.now().plusDays(keepDays).toString(), downloadLimit)
            } catch (e: Exception) {
                file.state = MailStorageFileUploadState.Error(e)
                onState(file)
                null
            }
        }

    override suspend fun deleteFile(fileId: String) {
        synchronized(stored) { stored.remove(fileId) }
    }
}
