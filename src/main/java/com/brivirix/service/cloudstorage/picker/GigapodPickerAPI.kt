/*
 * Adapts a GigapodManager to the CloudStoragePickerAPI used by the cloud storage picker. Folder
 * listings from the manager are turned into GigapodPickerFolder and GigapodPickerFile entries,
 * while downloads, link creation and uploads are passed through to it; getFileList, createViewUrl
 * and getThumbnails return only empty or null results. The folder path the user has navigated is
 * kept in PreferenceRepository: updateFolderPath writes it after every change and
 * getSavedFolderPathList reads it back. A listing that fails with ErrorNeedLogin is retried once
 * after refreshing the cookie with the saved login.
 */
package com.brivirix.service.cloudstorage.picker

import android.net.Uri
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.manager.GigapodManager
import com.brivirix.hd3.domain.model.cloudstorage.AttachmentLinkShareOptions
import com.brivirix.hd3.domain.model.cloudstorage.FilesUploadRequest
import com.brivirix.hd3.domain.model.cloudstorage.UploadFile
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.ThumbnailFileData
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.FileLinkParameters
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodPickerFile
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodPickerFolder
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.PickerFile
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.PickerFolder
import com.brivirix.hd3.domain.model.cloudstorage.pickerinterface.BasePickerFile
import com.brivirix.hd3.domain.model.cloudstorage.pickerinterface.CloudStoragePickerAPI
import com.brivirix.hd3.domain.model.cloudstorage.pickerinterface.CreatedFileLink
import com.brivirix.hd3.domain.model.cloudstorage.pickerinterface.UploadedFile
import com.brivirix.hd3.domain.model.drive.StorageType
import com.brivirix.hd3.domain.platform.cypher.file.IFile
import com.brivirix.hd3.domain.repository.PreferenceRepository
import timber.log.Timber

class GigapodPickerAPI(
    private val pickerAPI: GigapodManager,
    private val preferenceRepository: PreferenceRepository
) : CloudStoragePickerAPI {

    override suspend fun getFolderList(node: String?): List<BasePickerFile> {
        // Both the first attempt and the retry fill this one list. Each listing method calls the
        // manager before adding anything, so an error thrown by that call leaves the list empty
        // for the retry.
        val fetchedFolderList = mutableListOf<BasePickerFile>()
        return try {
            getListOfFileAndFolders(node, fetchedFolderList)
            fetchedFolderList
        } catch (e: NFALException) {
            // Any other error code is rethrown unchanged, as is the original exception when no
            // login is saved. An error during the retry propagates, so there is never a second
            // retry.
            if (e.errorCode != NFALErrorCode.ErrorNeedLogin) {
                throw e
            } else {
                // Session expired: refresh the cookie with the saved login and retry once
                preferenceRepository.gigapodLogin?.let { loginRequest ->
                    pickerAPI.refreshCookie(loginRequest)
                    getListOfFileAndFolders(node, fetchedFolderList)
                    fetchedFolderList
                } ?: throw e
            }
        }
    }

    /**
     * A null node means the top level, which lists the root folders; any other node lists that
     * folder's subfolders and files.
     */
    private suspend fun getListOfFileAndFolders(node: String?, fetchedFolderList: MutableList<BasePickerFile>) {
        node?.let {
            getFolderAndFiles(it, fetchedFolderList)
        } ?: getRootFolders(fetchedFolderList)
    }

    private suspend fun getRootFolders(fetchedFolderList: MutableList<BasePickerFile>) {
        // Root entries carry no date and an empty nodeh. They are the only entries whose create
        // and upload attributes are mapped into isAddable and isUploadable; child folders leave
        // these to PickerFolder's defaults.
        val rootFolderResponse = pickerAPI.getFolderList(null)
        rootFolderResponse.forEach {
            fetchedFolderList.add(
                GigapodPickerFolder(
                    it.data,
                    "",
                    PickerFolder(
                        name = it.data,
                        node = it.attr.id,
                        nodeh = "",
                        type = it.attr.type,
                        isAddable = it.attr.create,
                        isUploadable = it.attr.upload
                    )
                )
            )
        }
    }

    private suspend fun getFolderAndFiles(node: String, fetchedFolderList: MutableList<BasePickerFile>) {
        val response = pickerAPI.getFolderAndFileList(node)
        // A null response adds nothing, so the caller gets an empty list rather than an error.
        response?.let { responseData ->
            responseData.folders.forEach { folder ->
                fetchedFolderList.add(
                    GigapodPickerFolder(
                        folder.name,
                        folder.datetime,
                        PickerFolder(
                            node = folder.node,
                            nodeh = folder.nodeh,
                            name = folder.name,
                            type = folder.type
                        )
                    )
                )
            }
            // Files are added after all folders, and each records the listed folder's node as its
            // parentNode.
            responseData.files.forEach { file ->
                fetchedFolderList.add(
                    GigapodPickerFile(
                        name = file.name,
                        dateTime = file.datetime,
                        parentNode = responseData.node,
                        file = PickerFile(
                            id = file.id,
                            name = file.name,
                            size = file.size,
                            sizeText = file.sizetext,
                            datetime = file.datetime,
                            extension = file.extension
                        )
                    )
                )
            }
        }
    }

    /**
     * Always empty; files already arrive mixed into getFolderList's results.
     */
    override suspend fun getFileList(node: BasePickerFile?): List<BasePickerFile> {
        return emptyList()
    }

    override fun updateFolderPath(folderNode: BasePickerFile, filePathList: MutableList<BasePickerFile>) {
        // A folder already on the path cuts the path back to it; any other folder is appended. For
        // example, path [GIGAPOD, A, B, C] with A selected becomes [GIGAPOD, A], while selecting D
        // gives [GIGAPOD, A, B, C, D].
        if (filePathList.contains(folderNode)) {
            // Cut the path back to the selected folder
            val gigapodFile = folderNode as GigapodPickerFolder
            val newfilePathList = mutableListOf<GigapodPickerFolder>()
            for (item in filePathList) {
                newfilePathList.add(item as GigapodPickerFolder)
                // The list is kept up to the first item whose name and node both match. A null
                // node on both sides counts as equal, so the root entry, whose folder is null,
                // matches by name alone.
                if (item.name == gigapodFile.name && item.folder?.node.equals(gigapodFile.folder?.node)) {
                    break
                }
            }
            filePathList.clear()
            filePathList.addAll(newfilePathList)
        } else {
            filePathList.add(folderNode)
        }
        // Persisted on every call, so the saved path always matches the list the caller holds.
        preferenceRepository.gigapodStorageFolderList = filePathList.map { it as GigapodPickerFolder }

    }

    override fun getSavedFolderPathList(): List<BasePickerFile> {
        return preferenceRepository.gigapodStorageFolderList
    }

    /**
     * The root has no PickerFolder, so it carries no node.
     */
    override fun getRootFolder(): BasePickerFile {
        return GigapodPickerFolder(
            "GIGAPOD",
            "",
            null
        )
    }

    /**
     * Returns null when the item is not a GigapodPickerFile, has no file, or the manager returns
     * no response.
     */
    override suspend fun downloadFile(item: BasePickerFile): Uri? {
        (item as? GigapodPickerFile)?.file?.let {
            val response = pickerAPI.downloadFile(it.id)
            response?.let { fileURLResponse ->
                return fileURLResponse.uri
            } ?: return null
        } ?: return null
    }

    override suspend fun createFileLink(filename: String, fileId: String, node: String?, linkId: String?, shareOptions: AttachmentLinkShareOptions): CreatedFileLink? {
        // With a null or empty expireDate this is "1"; with any date set it is "". The expiration
        // itself falls back to "" when getExpirationDate gives null.
        val expdateUnlimited = if (shareOptions.expireDate.isNullOrEmpty()) "1" else ""
        val linkRequest = FileLinkParameters(
            "f",
            null,
            fileId,
            shareOptions.password,
            shareOptions.getExpirationDate(StorageType.GIGAPOD) ?: "",
            expdateUnlimited,
            shareOptions.visitLimit.toString(),
            linkId
        )
        val response = pickerAPI.createFileLink(linkRequest)
        response?.let { linkResponse ->
            Timber.v("createFileLink [link] file : $filename, link : ${linkResponse.server}${linkResponse.linkpath}")
            // The URL is server and linkpath joined with no separator. A null response from the
            // manager makes the method return null.
            return CreatedFileLink(
                "${linkResponse.server}${linkResponse.linkpath}",
                filename,
                linkResponse.linkid
            )
        } ?: return null
    }

    override suspend fun uploadFile(node: String, name: String, file: IFile): UploadedFile? {
        val uploadFileList = ArrayList<UploadFile>()
        uploadFileList.add(
            UploadFile(
                fileName = name,
                file = file
            )
        )
        // Each call wraps exactly one file in the upload request.
        val fileUploadRequest = FilesUploadRequest(node, uploadFileList)

        // The picker reports no upload progress, so both callbacks do nothing.
        val response = pickerAPI.uploadFiles(fileUploadRequest, { _, _ -> }, { _, _ -> })
        // Only the first response entry is read, and an empty response gives null. A null or empty
        // id is treated as a failed upload and throws ErrorResponse; a missing sizeText becomes
        // "".
        return response.firstOrNull()?.let { fileResponse ->
            if (fileResponse.id.isNullOrEmpty()) {
                throw NFALException(NFALErrorCode.ErrorResponse)
            } else {
                UploadedFile(
                    name = fileResponse.name,
                    sizeText = fileResponse.sizeText ?: ""
                )
            }
        }
    }

    /**
     * Always null for this storage.
     */
    override suspend fun createViewUrl(fileSeq: String): String? {
        return null
    }

    /**
     * Always an empty list; no thumbnails are fetched.
     */
    override suspend fun getThumbnails(node: String?, fileSeqList: List<ThumbnailFileData>): List<ThumbnailFileData> {
        return mutableListOf()
    }
}
