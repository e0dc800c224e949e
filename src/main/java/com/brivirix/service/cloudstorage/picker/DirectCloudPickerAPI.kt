/*
 * Adapts DirectCloudManager to the CloudStoragePickerAPI interface for a folder and file picker:
 * it lists folders and files, keeps the navigated folder path persisted in PreferenceRepository,
 * and wraps download, upload, share-link and viewer calls. Thumbnails live under
 * cacheDir/cloudThumbnails with names like "<id>-<name>". getThumbnails fetches only the ones not
 * yet cached, as one zip that downloadAndUnzip extracts there, and getFileList later attaches any
 * cached file path to each listed file. Most operations log failures and return null or an empty
 * list instead of throwing.
 */
package com.brivirix.service.cloudstorage.picker

import android.content.Context
import android.net.Uri
import com.brivirix.hd3.api.base.SharedOkHttpClient
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.manager.DirectCloudManager
import com.brivirix.hd3.domain.manager.FileManager
import com.brivirix.hd3.domain.model.cloudstorage.AttachmentLinkShareOptions
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CloudStorageFile
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.DirectCloudPickerFile
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.DirectCloudPickerFolder
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileDownloadRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileLinkRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileListRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileUploadRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileViewerRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FolderListRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.ThumbnailFileData
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.ThumbnailRequest
import com.brivirix.hd3.domain.model.cloudstorage.pickerinterface.BasePickerFile
import com.brivirix.hd3.domain.model.cloudstorage.pickerinterface.CloudStoragePickerAPI
import com.brivirix.hd3.domain.model.cloudstorage.pickerinterface.CreatedFileLink
import com.brivirix.hd3.domain.model.cloudstorage.pickerinterface.UploadedFile
import com.brivirix.hd3.domain.platform.cypher.file.IFile
import com.brivirix.hd3.domain.repository.PreferenceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import timber.log.Timber

class DirectCloudPickerAPI(
    private val context: Context,
    private val pickerAPI: DirectCloudManager,
    private val fileManager: FileManager,
    private val preferenceRepository: PreferenceRepository
) : CloudStoragePickerAPI {
    companion object {
        const val TAG = "DirectCloudAPI"
        /**
         * Subfolder of the app cache directory shared by getThumbnail,
         * getNonExistingThumbnailFiles and downloadAndUnzip.
         */
        const val THUMBNAIL_FOLDER = "cloudThumbnails"
    }

    /**
     * A null response gives an empty list. Any exception is logged and the folders collected so
     * far are returned.
     */
    override suspend fun getFolderList(node: String?): List<BasePickerFile> {
        val fetchedFolderList = mutableListOf<BasePickerFile>()
        val folderListRequest = FolderListRequest(node)
        try {
            val folderListResponse = pickerAPI.getFolderList(folderListRequest)
            folderListResponse?.forEach { item ->
                fetchedFolderList.add(
                    DirectCloudPickerFolder(item.name, item.datetime, item)
                )
            }
        } catch (e: NFALException) {
            Timber.e(e)
            // Only an invalid refresh token propagates to the caller; every other NFALException is
            // swallowed like a generic failure.
            if (e.errorCode == NFALErrorCode.ErrorInvalidRefreshToken) {
                throw e
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        return fetchedFolderList
    }

    /**
     * Returns an empty list for a null node or for a folder without a backing folder, such as the
     * one from getRootFolder. The cast throws if node is not a DirectCloudPickerFolder. Unlike
     * getFolderList, exceptions from pickerAPI are not caught here.
     */
    override suspend fun getFileList(node: BasePickerFile?): List<BasePickerFile> {
        val fetchedFolderAndFileItemList = mutableListOf<DirectCloudPickerFile>()
        if (node != null) {
            node as DirectCloudPickerFolder
            val folderNode = node.folder
            if (folderNode == null) {
                return fetchedFolderAndFileItemList
            }
            val fileListRequest = FileListRequest(folderNode.node)
            pickerAPI.getFileList(fileListRequest)?.let {
                it.fileList?.forEach { item ->
                    // check thumbnail
                    val thumbnail = getThumbnail(item)
                    // The thumbnail is only looked up in the cache here and is null when missing;
                    // fetching is left to getThumbnails.
                    fetchedFolderAndFileItemList.add(
                        DirectCloudPickerFile(item.name, item.datetime, folderNode.node, item, thumbnail)
                    )
                }
            }
        }
        return fetchedFolderAndFileItemList
    }

    /**
     * Looks up the cached file "<file_seq>-<name>". For file_seq 42 and name a.png this is
     * cloudThumbnails/42-a.png. Its absolute path is returned only if the file exists.
     */
    private fun getThumbnail(item: CloudStorageFile): String? {
        val thumbnailFolder = context.cacheDir
        val thumbnailFolderFile = File(thumbnailFolder, THUMBNAIL_FOLDER)
        if (!thumbnailFolderFile.exists()) {
            return null
        }
        val thumbnailFileName = "${item.file_seq}-${item.name}"
        val thumbnailFile = File(thumbnailFolderFile, thumbnailFileName)
        if (thumbnailFile.exists()) {
            return thumbnailFile.absolutePath
        }
        return null
    }

    /**
     * Maintains the folder path. If folderNode is already in the list, the list is cut back to end
     * at it. For example, [Home, A, B, C] with folderNode A becomes [Home, A]. Otherwise
     * folderNode is appended. Every entry must be a DirectCloudPickerFolder or a cast throws.
     */
    override fun updateFolderPath(folderNode: BasePickerFile, filePathList: MutableList<BasePickerFile>) {
        if (filePathList.contains(folderNode)) {
            folderNode as DirectCloudPickerFolder
            val newFilePathList = mutableListOf<BasePickerFile>()
            // return@run leaves the run block, stopping the forEach right after the matching entry
            // has been kept.
            kotlin.run {
                filePathList.forEach {
                    it as DirectCloudPickerFolder
                    newFilePathList.add(it)
                    // Kotlin's nullable equals treats two null dir_seq values as equal, so the
                    // Home root, whose folder is null, matches by name alone.
                    if (it.name == folderNode.name && it.folder?.dir_seq.equals(folderNode.folder?.dir_seq)) {
                        return@run
                    }
                }
            }
            filePathList.clear()
            filePathList.addAll(newFilePathList)
        } else {
            filePathList.add(folderNode)
        }

        // The whole path is saved after every update, so getSavedFolderPathList reflects the
        // latest navigation.
        preferenceRepository.directCloudStorageFolderList = filePathList.map { it as DirectCloudPickerFolder }
    }

    override fun getSavedFolderPathList(): List<BasePickerFile> {
        return preferenceRepository.directCloudStorageFolderList
    }

    override fun getRootFolder(): BasePickerFile {
        // The root has no backing folder, which makes getFileList return nothing for it.
        return DirectCloudPickerFolder("Home", "", null)
    }

    /**
     * Runs on Dispatchers.IO because downloadAndUnzip blocks. It keeps only the files not already
     * cached and joins their ids with commas, for example ids 11 and 12 give "11,12". It requests
     * a zip URL for them, extracts it, and parses each extracted entry name into a
     * ThumbnailFileData. The result holds only newly downloaded thumbnails, and IOExceptions from
     * the download propagate.
     */
    override suspend fun getThumbnails(node: String?, fileList: List<ThumbnailFileData>): List<ThumbnailFileData> {
        return withContext(Dispatchers.IO) {
            val thumbnails = mutableListOf<String>()
            if (node != null) {

                val requestFileList = getNonExistingThumbnailFiles(context, fileList)
                if (requestFileList.isEmpty()) {
                    return@withContext mutableListOf<ThumbnailFileData>()
                }
                val fileSeqList = requestFileList.joinToString(",") { it.fileId }
                if (fileSeqList.isEmpty()) {
                    return@withContext mutableListOf<ThumbnailFileData>()
                }

                val thumbnailRequest = ThumbnailRequest(node, fileSeqList)
                pickerAPI.downloadThumbnails(thumbnailRequest)?.let {
                    it.download_url?.let { downloadUrl ->
                        thumbnails.addAll(downloadAndUnzip(context, downloadUrl))
                    }
                } ?: run {
                    // Logged only when the response itself is null. A response without
                    // download_url silently yields an empty result.
                    Timber.w("You do not have a permission. node : $node")
                }
            }
            thumbnails.map {
                ThumbnailFileData.parseThumbnailFileData(it)
            }
        }
    }

    /**
     * Only DirectCloudPickerFile items can be downloaded. A null folderNode throws from the !!
     * operator rather than returning null.
     */
    override suspend fun downloadFile(item: BasePickerFile): Uri? {
        if (item is DirectCloudPickerFile) {
            val directCloudFile = item.file ?: return null
            val downloadRequest = FileDownloadRequest(item.folderNode!!, directCloudFile.name, directCloudFile.file_seq)
            val downloadResponse = pickerAPI.directDownloadFile(downloadRequest)
            return downloadResponse?.uri ?: run {
                Timber.w("doSendAsAttachment file download fail : ${item.name}")
                null
            }
        } else {
            return null
        }
    }

    /**
     * fileId must parse as a Long or toLong throws NumberFormatException. A response with a null
     * url still yields a link with an empty url.
     */
    override suspend fun createFileLink(filename: String, fileId: String, node: String?, linkId: String?, linkShareOptions: AttachmentLinkShareOptions): CreatedFileLink? {
        val linkRequest = FileLinkRequest(filename,
            "file",
            fileId.toLong(),
            linkShareOptions.viewOption,
            linkShareOptions.expirationDate,
            "Y",
            "N",
            linkShareOptions.visitLimit,
            linkShareOptions.password
        )
        return pickerAPI.createFileLink(linkRequest)?.let {
            CreatedFileLink(it.url ?: "", it.fileName)
        }
    }

    override suspend fun uploadFile(node: String, name: String, file: IFile): UploadedFile? {
        val uploadRequest = FileUploadRequest(node, name, file)
        // Both progress callbacks ignore their arguments, so upload progress is not reported.
        val uploadResponse = pickerAPI.uploadFile(uploadRequest, { _, _ -> }, { _, _ -> })
        return if (uploadResponse != null) {
            // A non-null response is treated as success, and its sizetext is passed on as the file
            // size text.
            UploadedFile(name, uploadResponse.sizetext)
        } else {
            Timber.w("file upload fail : $name")
            null
        }
    }

    override suspend fun createViewUrl(fileSeq: String): String? {
        val viewerRequest = FileViewerRequest(fileSeq)
        val viewerResponse = pickerAPI.createViewer(viewerRequest)
        return if (viewerResponse != null) {
            viewerResponse.url
        } else {
            Timber.w("file upload fail : $fileSeq")
            null
        }
    }

    /**
     * If the thumbnail folder is missing, or listFiles returns null, every item counts as missing.
     * Otherwise an item is dropped when a file named "<fileId>-<fileName>" exists, e.g. fileId 7
     * and fileName b.jpg match 7-b.jpg. This is the same naming that getThumbnail uses.
     */
    fun getNonExistingThumbnailFiles(
        context: Context,
        thumbnailFileDataList: List<ThumbnailFileData>
    ): List<ThumbnailFileData> {
        // 캐시 디렉토리 경로 가져오기
        val cacheDir = context.cacheDir
        val thumbnailFolder = File(cacheDir, THUMBNAIL_FOLDER)

        // 썸네일 폴더가 없으면 모든 파일이 없는 것으로 간주
        if (!thumbnailFolder.exists()) {
            return thumbnailFileDataList
        }

        // 존재하는 총폴더에 있는 모든 파일 목록 가져오기
        val existingFiles = thumbnailFolder.listFiles()?.map { it.name } ?: emptyList()

        // thumbnailFileDataList 중에서 존재하지 않는 파일만 필터링
        return thumbnailFileDataList.filter { fileData ->
            val combinedFileName = "${fileData.fileId}-${fileData.fileName}"
            !existingFiles.contains(combinedFileName)
        }
    }

    /**
     * Performs a blocking network call, so it must not run on the main thread. It derives a client
     * from the shared one with 30-second timeouts. Any non-success status throws IOException, as
     * do network errors.
     */
    fun downloadAndUnzip(context: Context, zipUrl: String): List<String> {
        val client = SharedOkHttpClient.client.newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        val unzippedFiles = mutableListOf<String>()


        // 파일 다운로드
        val request = Request.Builder().url(zipUrl).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Failed to download file: $response")

            // Content-Disposition 헤더에서 파일명을 추출합니다.
            val contentDisposition = response.header("Content-Disposition")
            // A header like attachment; filename="thumbs.zip" yields thumbs.zip. When the header
            // is absent, default.zip is used.
            val fileName = contentDisposition?.substringAfter("filename=", "")?.replace("\"", "")
                ?: "default.zip" // 헤더가 없으면 default 이름을 사용

            // 압축 파일을 저장할 디렉토리 설정
            val cacheDir = context.cacheDir
            val thumbnailFolder = File(cacheDir, THUMBNAIL_FOLDER)
            if (!thumbnailFolder.exists()) {
                thumbnailFolder.mkdirs()
            }

            // 파일 저장
            val file = File(cacheDir, File(fileName).name).let {
                // File(fileName).name drops any directory part. The canonical-parent check sends
                // names such as ".." that would not resolve directly inside cacheDir to
                // default.zip. The zip itself sits in cacheDir, not in the thumbnail folder.
                if (it.canonicalFile.parentFile == cacheDir.canonicalFile) it else File(cacheDir, "default.zip")
            }
            // The whole response body is read into memory before being written.
            FileOutputStream(file).use { outFile ->
                outFile.write(response.body!!.bytes()) // 응답에서 파일 데이터 읽기
            }

            // 압축 파일 해제
            ZipInputStream(FileInputStream(file)).use { zipIn ->
                var entry = zipIn.nextEntry
                while (entry != null) {
                    // 엔트리를 읽어 파일로 저장
                    val filePath = File(thumbnailFolder, entry.name)
                    // 썸네일 폴더 밖을 가리키는 엔트리는 건너뜀
                    if (!filePath.canonicalPath.startsWith(thumbnailFolder.canonicalPath + File.separator)) {
                        zipIn.closeEntry()
                        entry = zipIn.nextEntry
                        continue
                    }
                    // The raw entry name is recorded, and getThumbnails parses it into
                    // ThumbnailFileData.
                    unzippedFiles.add(entry.name) // 파일 이름 목록에 추가
                    // 저장할 디렉토리 존재 여부 확인
                    if (!filePath.parentFile!!.exists()) {
                        filePath.parentFile!!.mkdirs()
                    }
                    // 파일 추출
                    FileOutputStream(filePath, false).use { outputStream ->
                        zipIn.copyTo(outputStream)
                    }
                    zipIn.closeEntry()
                    entry = zipIn.nextEntry
                }
            }
            // Deleting the zip is skipped if any earlier step throws.
            file.delete()
        }
        return unzippedFiles
    }
}
