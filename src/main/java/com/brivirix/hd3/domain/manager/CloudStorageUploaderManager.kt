/*
 * Offers two upload styles. The single-file call reports per-file progress as an int and per-file
 * errors, while the batch call reports changes in link state and each finished link. Both return
 * the links that were made, so callers choose between progress feedback and state feedback.
 * canUpload, cancelUpload and the clear calls manage the tracked uploads by their key.
 */
package com.brivirix.hd3.domain.manager

import com.brivirix.hd3.domain.model.cloudstorage.AttachmentLinkShareOptions
import com.brivirix.hd3.domain.model.drive.CloudShareLink
import com.brivirix.hd3.domain.model.drive.CloudShareLinkState
import com.brivirix.hd3.domain.model.drive.DriveUploadFile
import com.brivirix.hd3.domain.model.drive.StorageType

/**
 * Uploads mail attachments to the storage the user chose and turns them into share links; uploads
 * are tracked by the file's content URI.
 */
interface CloudStorageUploaderManager {
    suspend fun uploadFile(
        storageType: StorageType,
        driveUploadFile: DriveUploadFile,
        shareOptions: AttachmentLinkShareOptions?,
        onProgress: (DriveUploadFile, Int) -> Unit,
        onError: (DriveUploadFile, Exception) -> Unit
    ): List<CloudShareLink>

    suspend fun uploadFiles(
        storageType: StorageType,
        driveUploadFiles: List<DriveUploadFile>,
        shareOptions: AttachmentLinkShareOptions?,
        onStateChange: (DriveUploadFile, CloudShareLinkState) -> Unit,
        onUploaded: (CloudShareLink) -> Unit
    ): List<CloudShareLink>

    /** Whether an upload of [key] is queued or running. */
    fun canUpload(key: String?): Boolean

    /**
     * Takes a nullable link, so a caller may call it even when it holds no link.
     */
    suspend fun cancelUpload(storageType: StorageType, link: CloudShareLink?)

    suspend fun clearUpload(key: String)

    suspend fun clearUploads()
}
