/*
 * Every call here suspends. refreshCookie takes login parameters and returns nothing. Folder
 * listing and the combined folder-and-file listing accept a null node, but downloadFile needs a
 * non-null node. uploadFiles returns raw per-file upload responses. uploadFilesAndCreateLinks
 * instead takes DriveUploadFile items with share options and returns share links. createFileLink
 * makes a link for one file and may return null.
 */
package com.brivirix.hd3.domain.manager

import com.brivirix.hd3.domain.model.cloudstorage.AttachmentLinkShareOptions
import com.brivirix.hd3.domain.model.cloudstorage.FilesUploadRequest
import com.brivirix.hd3.domain.model.cloudstorage.UploadFile
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.FileLinkParameters
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodCloudFolderAndFile
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodCloudRootFolder
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodDownloadFileResponse
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodFileUploadResponse
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodLinkResponse
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodLoginParameters
import com.brivirix.hd3.domain.model.drive.CloudShareLink
import com.brivirix.hd3.domain.model.drive.DriveUploadFile

/**
 * GIGAPOD storage over a cookie session; an expired session raises ErrorNeedLogin.
 */
interface GigapodManager {
    suspend fun refreshCookie(loginRequest: GigapodLoginParameters)

    suspend fun getFolderList(node: String?): List<GigapodCloudRootFolder>

    suspend fun getFolderAndFileList(node: String?): GigapodCloudFolderAndFile

    suspend fun downloadFile(node: String): GigapodDownloadFileResponse

    suspend fun uploadFiles(
        filesUploadRequest: FilesUploadRequest,
        onProgress: (UploadFile, Int) -> Unit,
        onError: (UploadFile, Exception) -> Unit
    ): ArrayList<GigapodFileUploadResponse>

    /**
     * Unlike CloudStorageUploaderManager.uploadFile, shareOptions here cannot be null.
     */
    suspend fun uploadFilesAndCreateLinks(
        updateFileList: List<DriveUploadFile>,
        shareOptions: AttachmentLinkShareOptions,
        onProgress: (DriveUploadFile, Int) -> Unit,
        onError: (DriveUploadFile, Exception) -> Unit
    ): List<CloudShareLink>

    suspend fun createFileLink(fileLinkParameters: FileLinkParameters): GigapodLinkResponse?
}
