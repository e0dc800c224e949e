/*
 * Defines one picker contract that each storage implements. Entries pass as BasePickerFile, so the
 * screen needs no storage-specific types.
 */
package com.brivirix.hd3.domain.model.cloudstorage.pickerinterface

import android.net.Uri
import com.brivirix.hd3.domain.model.cloudstorage.AttachmentLinkShareOptions
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.ThumbnailFileData
import com.brivirix.hd3.domain.platform.cypher.file.IFile

/**
 * What the app's cloud-storage picker screen calls, for each storage.
 */
interface CloudStoragePickerAPI {
    suspend fun getFolderList(node: String?): List<BasePickerFile>

    /**
     * Takes a picker entry rather than a node string, unlike getFolderList.
     */
    suspend fun getFileList(node: BasePickerFile?): List<BasePickerFile>

    /**
     * Takes a MutableList, so an implementation may change the caller's path list in place.
     */
    fun updateFolderPath(folderNode: BasePickerFile, filePathList: MutableList<BasePickerFile>)

    fun getSavedFolderPathList(): List<BasePickerFile>

    fun getRootFolder(): BasePickerFile

    /**
     * This call, createFileLink and uploadFile have nullable results, so the caller must handle
     * null; the suspending calls need a coroutine.
     */
    suspend fun downloadFile(item: BasePickerFile): Uri?

    suspend fun createFileLink(
        filename: String,
        fileId: String,
        node: String?,
        linkId: String?,
        shareOptions: AttachmentLinkShareOptions
    ): CreatedFileLink?

    suspend fun uploadFile(node: String, name: String, file: IFile): UploadedFile?

    suspend fun createViewUrl(fileSeq: String): String?

    suspend fun getThumbnails(node: String?, fileSeqList: List<ThumbnailFileData>): List<ThumbnailFileData>
}
