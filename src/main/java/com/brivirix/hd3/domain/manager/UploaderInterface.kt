/*
 * Uploads a batch of files and returns the share links made under the given options. Each file's
 * progress and failures are reported through the two callbacks. cancelUpload stops an upload that
 * is in progress.
 */
package com.brivirix.hd3.domain.manager

import com.brivirix.hd3.domain.model.cloudstorage.AttachmentLinkShareOptions
import com.brivirix.hd3.domain.model.drive.CloudShareLink
import com.brivirix.hd3.domain.model.drive.DriveUploadFile

/**
 * A storage that mail attachments can be uploaded to and shared from as links.
 */
interface UploaderInterface {
    suspend fun uploadFilesAndCreateLinks(
        updateFileList: List<DriveUploadFile>,
        shareOptions: AttachmentLinkShareOptions,
        onProgress: (DriveUploadFile, Int) -> Unit,
        onError: (DriveUploadFile, Exception) -> Unit
    ): List<CloudShareLink>

    fun cancelUpload()
}
