/*
 * Each operation takes one request object and returns one response type, so a caller changes a
 * call by building a different request rather than passing separate arguments. Every call suspends
 * and needs a coroutine. Most results are nullable, so callers must handle a missing reply.
 * createFolder, createFileLink and the batch upload declare non-null results instead. The single
 * and batch uploads differ in the item type their callbacks receive, IFile against UploadFile, and
 * the batch upload returns a list with one response per file.
 */
package com.brivirix.hd3.domain.manager

import com.brivirix.hd3.domain.model.cloudstorage.FilesUploadRequest
import com.brivirix.hd3.domain.model.cloudstorage.UploadFile
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CloudStorageCreateFolderResponse
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CloudStorageDownloadFileResponse
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CloudStorageFileLinkResponse
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CloudStorageFileList
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CloudStorageFileResponse
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CloudStorageFileViewerResponse
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CloudStorageFolder
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CloudStorageLogin
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CloudStorageUploadFileResponse
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CreateFolderRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileDownloadRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileLinkRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileListRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileUploadRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileViewerRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FolderListRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.LoginRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.ThumbnailRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.ThumbnailResponse
import com.brivirix.hd3.domain.platform.cypher.file.IFile

/**
 * DirectCloud storage: log-in, folders, files, uploads, share links, downloads and the viewer.
 * A result code "01" from the server raises ErrorInvalidRefreshToken (log in again).
 */
interface DirectCloudManager : UploaderInterface {
    /** "eng", "kor" or "jpn", from the default locale. */
    val language: String

    /**
     * Returns a nullable login result, which callers must check before using it.
     */
    suspend fun login(loginRequest: LoginRequest): CloudStorageLogin?

    suspend fun getFolderList(folderListRequest: FolderListRequest): List<CloudStorageFolder>?

    suspend fun getFileList(fileListRequest: FileListRequest): CloudStorageFileList?

    suspend fun createFolder(createFolderRequest: CreateFolderRequest): CloudStorageCreateFolderResponse

    /**
     * Unlike the other folder calls, this one takes no request object; a null result means no
     * folder came back.
     */
    suspend fun getAttachmentsDirectory(): CloudStorageFolder?

    suspend fun uploadFile(
        fileUploadRequest: FileUploadRequest,
        onProgress: (IFile, Int) -> Unit,
        onError: (IFile, Exception) -> Unit
    ): CloudStorageUploadFileResponse?

    suspend fun uploadFiles(
        filesUploadRequest: FilesUploadRequest,
        onProgress: (UploadFile, Int) -> Unit,
        onError: (UploadFile, Exception) -> Unit
    ): ArrayList<CloudStorageUploadFileResponse>

    /**
     * Declares a non-null response, unlike createViewer beside it.
     */
    suspend fun createFileLink(fileLinkRequest: FileLinkRequest): CloudStorageFileLinkResponse

    /**
     * directDownloadFile and downloadFile below both take a FileDownloadRequest but return
     * different response types, so choose between them by the response you need.
     */
    suspend fun createViewer(fileViewerRequest: FileViewerRequest): CloudStorageFileViewerResponse?

    suspend fun directDownloadFile(request: FileDownloadRequest): CloudStorageDownloadFileResponse?

    suspend fun downloadFile(request: FileDownloadRequest): CloudStorageFileResponse?

    suspend fun downloadThumbnails(request: ThumbnailRequest): ThumbnailResponse?
}
