/*
 * Implements the DirectCloud storage manager. Most calls switch to Dispatchers.IO and hand off to
 * same-package functions imported under Impl aliases, while uploads, the Attachments folder lookup
 * and the token lookup are handled here. Uploads go file by file through one
 * DirectCloudApiService, built at construction from device and environment data, the token from
 * getAccessToken and the saved login id. uploadFilesAndCreateLinks chains the steps: it finds or
 * creates the Attachments folder under the "my" root, uploads every file into it, then creates a
 * share link for each file that uploaded. Progress and error callbacks from the service are tied
 * back to the caller's objects by matching content URIs, and server failures become NFALException.
 */
package com.brivirix.service.cloudstorage

import android.content.Context
import android.util.Log
import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.api.dcloud.model.FileUploadParameters
import com.brivirix.hd3.api.dcloud.network.DirectCloudApiService
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.manager.AppDeviceIdManager
import com.brivirix.hd3.domain.manager.DirectCloudManager
import com.brivirix.hd3.domain.manager.EnvironmentManager
import com.brivirix.hd3.domain.manager.FileManager
import com.brivirix.hd3.domain.model.cloudstorage.AttachmentLinkShareOptions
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
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.DirectCloudPickerFolder
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileDownloadRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileLinkRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileListRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileUploadRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileViewerRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FolderListRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.LoginRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.ThumbnailRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.ThumbnailResponse
import com.brivirix.hd3.domain.model.cloudstorage.pickerinterface.BasePickerFile
import com.brivirix.hd3.domain.model.drive.CloudShareLink
import com.brivirix.hd3.domain.model.drive.CloudShareLinkState
import com.brivirix.hd3.domain.model.drive.DriveUploadFile
import com.brivirix.hd3.domain.model.drive.JiranCloudStorageShareLink
import com.brivirix.hd3.domain.model.drive.StorageType
import com.brivirix.hd3.domain.platform.cypher.file.IFile
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.repository.PreferenceRepository
import com.brivirix.hd3.domain.restriction.AppConfigManager
import com.brivirix.service.cloudstorage.createFileLink as createFileLinkImpl
import com.brivirix.service.cloudstorage.createFolder as createFolderImpl
import com.brivirix.service.cloudstorage.createViewer as createViewerImpl
import com.brivirix.service.cloudstorage.directDownloadFile as directDownloadFileImpl
import com.brivirix.service.cloudstorage.downloadFile as downloadFileImpl
import com.brivirix.service.cloudstorage.downloadThumbnails as downloadThumbnailsImpl
import com.brivirix.service.cloudstorage.getFileList as getFileListImpl
import com.brivirix.service.cloudstorage.getFolderList as getFolderListImpl
import com.brivirix.service.cloudstorage.login as loginImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale
import timber.log.Timber

/**
 * savedLoginId is read only once, when directCloudApiService is built below. The context is used
 * only for its cache directory.
 */
class DirectCloudManagerImpl(
    private val context: Context,
    private val appConfigManager: AppConfigManager,
    private val accountRepository: AccountRepository,
    internal val preferenceRepository: PreferenceRepository,
    internal val deviceIdManager: AppDeviceIdManager,
    internal val environmentManager: EnvironmentManager,
    internal val fileManager: FileManager,
    private val savedLoginId: String?
) : DirectCloudManager {

    /**
     * Compares the given name with the display names of fixed locales, all rendered in the same
     * current display locale, so the match works whatever language the device shows. Example: on a
     * Japanese device, Locale.getDefault() and Locale.JAPANESE give the same name and the result
     * is "jpn". Null, or any other language such as French, falls through to "eng".
     */
    private fun getDirectCloudLang(iso: String?): String {
        return when (iso) {
            Locale.US.displayLanguage -> {
                "eng"
            }
            Locale.KOREA.displayLanguage, Locale.KOREAN.displayLanguage -> {
                "kor"
            }
            Locale.JAPAN.displayLanguage, Locale.JAPANESE.displayLanguage -> {
                "jpn"
            }
            else ->
                "eng"
        }
    }

    /**
     * Recomputed on every read, so a change of device language reaches the next upload.
     * uploadFiles sends this value with each file.
     */
    override val language: String
        get() {
            val displayLang = Locale.getDefault().displayLanguage
            return getDirectCloudLang(displayLang)
        }

    /**
     * This and the other one-line overrides switch to Dispatchers.IO and call the package-level
     * function of the same name. That function is imported with an Impl suffix because an
     * unqualified call would resolve to this member instead.
     */
    override suspend fun downloadThumbnails(request: ThumbnailRequest): ThumbnailResponse? {
        return withContext(Dispatchers.IO) {
            downloadThumbnailsImpl(request)
        }
    }

    override suspend fun createFolder(createFolderRequest: CreateFolderRequest): CloudStorageCreateFolderResponse {
        return withContext(Dispatchers.IO) {
            createFolderImpl(createFolderRequest)
        }
    }

    override suspend fun getFolderList(folderListRequest: FolderListRequest): List<CloudStorageFolder>? {
        return withContext(Dispatchers.IO) {
            getFolderListImpl(folderListRequest)
        }
    }

    // Result code "01" means the refresh token is no longer valid
    internal fun responseFail(result_code: String?, all: String?): Throwable {
        // Always throws rather than returning, so a caller's throw of the result actually
        // propagates the NFALException raised here, carrying the result code and the all text.
        if (result_code == "01") {
            throw NFALException(NFALErrorCode.ErrorInvalidRefreshToken, all, null, null, result_code)
        }
        throw NFALException(NFALErrorCode.ErrorResponse, all, null, null, result_code)
    }

    /** Parallel uploads look for (and make) the Attachments folder one at a time. */
    private val attachmentsDirectoryLock = Mutex()

    /**
     * Holds attachmentsDirectoryLock for the whole lookup, network calls included, so concurrent
     * callers wait instead of searching and creating the folder at the same time. The Mutex is not
     * reentrant, so nothing called inside may call this method again.
     */
    override suspend fun getAttachmentsDirectory(): CloudStorageFolder? {
        return attachmentsDirectoryLock.withLock { withContext(Dispatchers.IO) {
            val fetchedItemList = mutableListOf<BasePickerFile>()

            try {
                // The listing with an empty node is searched for the first folder of type "my".
                // Its node is where Attachments is looked up, and without such a folder the method
                // returns null.
                val rootResponseList = getFolderList(FolderListRequest(""))
                rootResponseList?.forEach {
                    fetchedItemList.add(DirectCloudPickerFolder(it.name, it.datetime, it))
                }

                var rootFolderId: String? = null
                for (folderItem in fetchedItemList) {
                    if (folderItem is DirectCloudPickerFolder && folderItem.folder?.type == "my") {
                        rootFolderId = folderItem.folder?.node
                        break
                    }
                }

                // The list is reused for the children of that root. A null listing skips the
                // search and goes straight to creating the folder.
                fetchedItemList.clear()
                val pickerResponseList =
                    getFolderList(FolderListRequest(rootFolderId ?: return@withContext null))

                if (pickerResponseList != null) {
                    pickerResponseList.forEach {
                        fetchedItemList.add(DirectCloudPickerFolder(it.name, it.datetime, it))
                    }

                    // [MY] Attachments folder check
                    fetchedItemList.forEach { file ->
                        if (file is DirectCloudPickerFolder && file.folder?.name == ATTACHMENTS_FOLDER) {
                            // The match on ATTACHMENTS_FOLDER is exact and case-sensitive. The
                            // first matching child is returned as the server listed it.
                            return@withContext file.folder
                        }
                    }
                }

                // Not exists [my] Attachments folder
                // Create [my] Attachments folder
                val response =
                    createFolder(CreateFolderRequest(rootFolderId ?: return@withContext null,
                        ATTACHMENTS_FOLDER))

                // A newly created folder comes back holding only the server's name and node plus
                // type "my", with the other fields empty or null. uploadFilesAndCreateLinks reads
                // only node.
                return@withContext CloudStorageFolder(
                    "",
                    response.name,
                    "",
                    null,
                    response.node,
                    "my"
                )
            } catch (e: NFALException) {
                Timber.e(e)
                // Only ErrorInvalidRefreshToken is rethrown. Every other failure, NFALException or
                // not, is logged and turned into null, which uploadFilesAndCreateLinks treats as
                // no folder and answers with an empty link list.
                if (e.errorCode == NFALErrorCode.ErrorInvalidRefreshToken) {
                    // Token 만료 . 로그인 다시 하세요 처리.
                    throw e
                } else {
                    return@withContext null
                }
            } catch (e: Exception) {
                Timber.e(e)
                return@withContext null
            }
        } }
    }

    /**
     * Wraps one file as a single-entry uploadFiles call and adapts the callbacks back to the bare
     * IFile. Because uploadFiles reports failures through onError rather than throwing, a failed
     * upload returns null here.
     */
    override suspend fun uploadFile(
        fileUploadRequest: FileUploadRequest,
        onProgress: (IFile, Int) -> Unit,
        onError: (IFile, java.lang.Exception) -> Unit
    ): CloudStorageUploadFileResponse? {
        return withContext(Dispatchers.IO) {
            val upload = UploadFile(fileUploadRequest.name, fileUploadRequest.file)
            uploadFiles(FilesUploadRequest(fileUploadRequest.node, listOf(upload)), { f, p -> onProgress(f.file, p) }, { f, e -> onError(f.file, e) }).firstOrNull()
        }
    }

    override suspend fun createViewer(fileViewerRequest: FileViewerRequest): CloudStorageFileViewerResponse? {
        return withContext(Dispatchers.IO) {
            createViewerImpl(fileViewerRequest)
        }
    }

    override suspend fun directDownloadFile(request: FileDownloadRequest): CloudStorageDownloadFileResponse? {
        return withContext(Dispatchers.IO) {
            directDownloadFileImpl(request)
        }
    }

    override suspend fun downloadFile(request: FileDownloadRequest): CloudStorageFileResponse? {
        return withContext(Dispatchers.IO) {
            downloadFileImpl(request)
        }
    }

    /**
     * Uploads the files one after another, each through uploadFile2 with the target node and the
     * current language. If one file fails, whether the service throws, the HTTP status is
     * unsuccessful or the body reports success false, the failure is caught and passed to onError,
     * and the loop moves on. The result holds only successful uploads, in request order, so
     * positions need not match the request. Example: with A, B and C where B fails, it holds A and
     * C.
     */
    override suspend fun uploadFiles(
        filesUploadRequest: FilesUploadRequest,
        onProgress: (UploadFile, Int) -> Unit,
        onError: (UploadFile, java.lang.Exception) -> Unit
    ): ArrayList<CloudStorageUploadFileResponse> {
        val uploadFileList = arrayListOf<CloudStorageUploadFileResponse>()
        for (file_item in filesUploadRequest.uploadFileList) {
            try {
                val response = directCloudApiService.uploadFile2(
                    FileUploadParameters(
                        filesUploadRequest.node,
                        file_item.fileName,
                        file_item.file,
                        language
                    ),
                    { file, progress ->
                        val f = filesUploadRequest.uploadFileList.firstOrNull { it.file.getContentUri() == file.getContentUri() }
                        // The service reports progress and errors by IFile, so the entry is found
                        // again by content URI. If two entries share a URI, all callbacks go to
                        // the first one.
                        if (f != null) {
                            onProgress(f, progress)
                        }
                    },
                    { file, e ->
                        val f = filesUploadRequest.uploadFileList.firstOrNull { it.file.getContentUri() == file.getContentUri() }
                        if (f != null) {
                            onError(f, e)
                        }
                    }
                )


                if (response.isSuccessful) {
                    // A null body throws here and, like any other failure, ends in onError for
                    // this file. Missing fields default to empty text or 0 rather than failing the
                    // file.
                    val body = response.body()!!
                    if (body.success) {
                        val name = body.name ?: ""
                        val file_seq = body.file_seq ?: 0L
                        val extension = body.extension ?: ""
                        val size = body.size ?: 0L
                        val sizetext = body.sizetext ?: ""
                        uploadFileList.add(
                            CloudStorageUploadFileResponse(
                                name,
                                file_seq,
                                extension,
                                size,
                                sizetext
                            )
                        )
                    } else {
                        // Result code "01" becomes ErrorInvalidRefreshToken and anything else
                        // becomes ErrorResponse. Either way the catch below reports it through
                        // onError and the next file is tried.
                        throw responseFail(body.result_code, body.all)
                    }
                } else {
                    // Non-2xx responses become ErrorNetworkIssue, keeping the HTTP code and
                    // message in NxHttpResponseException.
                    throw NFALException(
                        NFALErrorCode.ErrorNetworkIssue,
                        response.toString(),
                        NxHttpResponseException(response.code(), response.message())
                    )
                }
            } catch (e: Exception) {
                // Catches every Exception so one bad file does not stop the others. The error is
                // reported only when its entry can be matched by content URI.
                val f = filesUploadRequest.uploadFileList.firstOrNull { it.file.getContentUri() == file_item.file.getContentUri() }
                if (f != null) {
                    onError(f, e)
                }
            }
        }
        return uploadFileList
    }

    override suspend fun createFileLink(fileLinkRequest: FileLinkRequest): CloudStorageFileLinkResponse {
        return withContext(Dispatchers.IO) {
            createFileLinkImpl(fileLinkRequest)
        }
    }

    override suspend fun getFileList(fileListRequest: FileListRequest): CloudStorageFileList? {
        return withContext(Dispatchers.IO) {
            getFileListImpl(fileListRequest)
        }
    }

    /**
     * Returns an empty list, firing no callback, when the Attachments folder cannot be found or
     * created. Otherwise it uploads all files there and then creates one link per successful
     * upload, so a failed file gets an onError call and no link. A failure from createFileLink is
     * not caught here; it leaves the method and drops the links already built.
     */
    override suspend fun uploadFilesAndCreateLinks(
        updateFileList: List<DriveUploadFile>,
        shareOptions: AttachmentLinkShareOptions,
        onProgress: (DriveUploadFile, Int) -> Unit,
        onError: (DriveUploadFile, java.lang.Exception) -> Unit
    ): List<CloudShareLink> {
        val linkFileList = arrayListOf<CloudShareLink>()

        getAttachmentsDirectory()?.node?.let { baseNode ->
            val uploadFileList = arrayListOf<UploadFile>()

            // Build the upload list from the given files
            for (file in updateFileList) {
                uploadFileList.add(
                    UploadFile(
                        file.displayName,
                        file.file
                    )
                )
            }

            val filesUploadRequest = FilesUploadRequest(baseNode, uploadFileList)

            // uploadFiles reports UploadFile entries. They are mapped back to the caller's
            // DriveUploadFile through the content URI, with the first match winning.
            val uploadFiles = uploadFiles(filesUploadRequest, { file, progress ->
                val f =
                    updateFileList.firstOrNull { it.file.getContentUri() == file.file.getContentUri() }
                if (f != null) {
                    onProgress(f, progress)
                }
            }, { file, e ->
                val f =
                    updateFileList.firstOrNull { it.file.getContentUri() == file.file.getContentUri() }
                if (f != null) {
                    onError(f, e)
                }
            })

            // After upload is complete, create links for all files
            for (item in uploadFiles) {
                // Link options come from shareOptions, while the name and file_seq come from the
                // server's upload response, not from the request.
                val fileLinkRequest = FileLinkRequest(
                    item.name,
                    "file",
                    item.file_seq,
                    shareOptions.viewOption,
                    shareOptions.expirationDate,
                    "Y",
                    "N",
                    shareOptions.visitLimit,
                    shareOptions.password
                )
                val createFileLinkResponse = createFileLink(fileLinkRequest)

                Timber.v("[link] file : ${item.name}, link : ${createFileLinkResponse.url}")

                // A missing url becomes an empty string, and the size is the one the server
                // reported.
                linkFileList.add(
                    JiranCloudStorageShareLink(
                        createFileLinkResponse.url ?: "",
                        createFileLinkResponse.fileName,
                        item.size,
                        StorageType.DirectCloud,
                        (uploadFileList.firstOrNull {
                            // The server name is matched to a local fileName with
                            // equalToNormalize. If none matches and exactly one file was uploaded,
                            // that file is used. Example: a single upload links to its own URI
                            // whatever name the server returns.
                            it.fileName.equalToNormalize(
                                item.name
                            )
                        } ?: uploadFileList.singleOrNull())?.file?.getContentUri().toString(),
                        item.file_seq.toString(),
                        shareOptions = shareOptions,
                        state = CloudShareLinkState.Uploaded
                    )
                )
            }
        }
        return linkFileList
    }

    /**
     * Delegates to the same service instance that every upload in this class uses.
     */
    override fun cancelUpload() {
        directCloudApiService.cancelUpload()
    }

    /**
     * Prefers cachedAccessToken and otherwise reads the stored DirectCloud token from preferences.
     */
    fun getAccessToken(): String? {
        if (cachedAccessToken != null) {
            return cachedAccessToken
        } else {
            return preferenceRepository.directToken?.access_token
        }
    }

    /**
     * Property initializers run in declaration order, so this is still null when
     * directCloudApiService is built, and the service receives the token from preferences. The
     * token string is passed only once, so later assignments here do not reach the service through
     * that argument.
     */
    internal var cachedAccessToken: String? = null

    override suspend fun login(loginRequest: LoginRequest): CloudStorageLogin? {
        return withContext(Dispatchers.IO) {
            loginImpl(loginRequest)
        }
    }

    /**
     * Copies the body stream into the app cache directory in 4 KiB chunks under the given name,
     * replacing any file with that name. On any exception it logs and returns null, and a partly
     * written file may remain. The input stream is closed in finally and the output stream by use.
     */
    internal fun downloadBodyToDownloadDirectory(filename: String, body: ResponseBody): File? {
        var input: InputStream? = null
        try {
            input = body.byteStream()
            val file = File(context.cacheDir, filename)
            FileOutputStream(file).use { output ->
                val buffer = ByteArray(4 * 1024) // or other buffer size
                var read: Int
                while (input!!.read(buffer).also { read = it } != -1) {
                    output.write(buffer, 0, read)
                }
                output.flush()
            }
            return file
        } catch (e: Exception) {
            Log.e("saveFile", e.toString())
        } finally {
            input?.close()
        }
        return null
    }

    /**
     * Built once at construction and used by every upload and by cancelUpload. As a var it may be
     * reassigned within the module, though nothing in this class does so.
     */
    internal var directCloudApiService = DirectCloudApiService(
        deviceIdManager.deviceIdDcloud,
        environmentManager.deviceName,
        environmentManager.osVersion,
        environmentManager.appVersion(),
        getAccessToken(),
        savedLoginId
    )

    companion object {
        // Exact folder name that getAttachmentsDirectory looks for and creates under the "my"
        // root.
        const val ATTACHMENTS_FOLDER = "Attachments"
    }

}
