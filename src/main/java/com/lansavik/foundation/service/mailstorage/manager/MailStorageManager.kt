/*
 * Large attachments go to mail storage in steps. First, prepare uploads to get upload ids. Then
 * upload the files, with a callback per file state. A stored file can later be removed by its id.
 * Where the service is absent, a no-op object stands in.
 */
package com.lansavik.foundation.service.mailstorage.manager

import com.lansavik.foundation.service.mailstorage.model.MailStorageFile
import com.lansavik.foundation.service.mailstorage.model.MailStorageRemoteFile
import com.lansavik.foundation.service.mailstorage.model.MailStorageUploadInfo

/**
 * The office-mail file storage that large attachments go to.
 */
interface MailStorageManager {
    /** Reserves an upload for each file; the answers carry the file name and its upload id. */
    suspend fun uploadPrepare(files: List<MailStorageFile>): List<MailStorageUploadInfo>

    /** Uploads the prepared files, reporting each one's state to [onState]. */
    suspend fun fileUpload(files: List<MailStorageFile>, onState: (MailStorageFile) -> Unit): List<MailStorageRemoteFile>

    /**
     * Takes the fileId of a MailStorageRemoteFile.
     */
    suspend fun deleteFile(fileId: String)
}

/**
 * The MailStorageManager of a build or workspace without the service.
 */
object NoMailStorageManagerImpl : MailStorageManager {
    /**
     * With no service nothing is prepared or uploaded. Callers get empty lists, not one answer per
     * file.
     */
    override suspend fun uploadPrepare(files: List<MailStorageFile>): List<MailStorageUploadInfo> = emptyList()

    override suspend fun fileUpload(files: List<MailStorageFile>, onState: (MailStorageFile) -> Unit): List<MailStorageRemoteFile> = emptyList()

    /**
     * Does nothing and raises no error.
     */
    override suspend fun deleteFile(fileId: String) {}
}
