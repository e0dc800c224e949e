/*
 * Wraps a file-storage server API for the app: logging in, listing folders and files, downloading
 * into the cache directory, uploading files and creating share links for them. Each network method
 * runs on the IO dispatcher, reads the Retrofit response, treats an HTML Content-Type as an
 * expired session, decodes JSON bodies with a Moshi adapter built on each call, and turns failures
 * into NFALException with an error code. uploadFilesAndCreateLinks chains the others: it finds or
 * creates the Attachments folder, logs in once more from stored credentials if the session has
 * expired, uploads each file there, then requests one link per uploaded file. All requests share a
 * single API service instance.
 */
package com.brivirix.service.cloudstorage

import android.content.Context
import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.api.dcloud.network.GigapodApiService
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.manager.FileManager
import com.brivirix.hd3.domain.manager.GigapodManager
import com.brivirix.hd3.domain.model.cloudstorage.AttachmentLinkShareOptions
import com.brivirix.hd3.domain.model.cloudstorage.FilesUploadRequest
import com.brivirix.hd3.domain.model.cloudstorage.UploadFile
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.FileLinkParameters
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodCloudCreateFolderResponse
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodCloudFolderAndFile
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodCloudRootFolder
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodDownloadFileResponse
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodFileUploadResponse
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodLinkResponse
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodLoginParameters
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodLoginResponse
import com.brivirix.hd3.domain.model.drive.CloudShareLink
import com.brivirix.hd3.domain.model.drive.CloudShareLinkState
import com.brivirix.hd3.domain.model.drive.DriveUploadFile
import com.brivirix.hd3.domain.model.drive.JiranCloudStorageShareLink
import com.brivirix.hd3.domain.model.drive.StorageType
import com.brivirix.hd3.domain.repository.PreferenceRepository
import com.brivirix.hd3.domain.restriction.AppConfigManager
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Response
import timber.log.Timber

/**
 * Implements GigapodManager on top of one GigapodApiService. The context supplies the cache
 * directory for downloads, preferenceRepository stores and returns the login parameters, and
 * fileManager turns a downloaded file into a URI that can be handed out.
 */
class GigapodManagerImpl(
    private val context: Context,
    private val appConfigManager: AppConfigManager,
    private val preferenceRepository: PreferenceRepository,
    private val fileManager: FileManager
) : GigapodManager {

    companion object {
        const val TAG = "GigapodManager"

        /**
         * Name of the top-level folder that uploads go into; getAttachmentsDirectory matches it
         * exactly, including case.
         */
        const val ATTACHMENTS_FOLDER = "Attachments"
    }

    /**
     * Built once from appConfigManager and used by every request and by cancelUpload, so all calls
     * go through the same service instance.
     */
    private var gigapodApiService: GigapodApiService = GigapodApiService(appConfigManager)
    private var cookies: String? = null

    /**
     * Sends the credentials with the language code from getLanguage. If the HTTP call succeeds and
     * the body reports success, the parameters are saved in preferenceRepository for later use by
     * uploadFilesAndCreateLinks, and a positive response is returned. A body that reports failure
     * becomes ErrorResponse through responseFail, and a non-2xx status becomes ErrorNetworkIssue
     * carrying the status code and message.
     */
    suspend fun login(loginRequest: GigapodLoginParameters): GigapodLoginResponse {
        return withContext(Dispatchers.IO) {
            val response = gigapodApiService.login(loginRequest.id, loginRequest.password, getLanguage())
            if (response.isSuccessful) {
                val resultData = response.body()!!
                if (resultData.success) {
                    val headers = response.headers()
                    val cookies = mutableListOf<String>()
                    // Collects the value of every Set-Cookie header; the name comparison is
                    // case-sensitive, so a header spelled with different case is not matched.
                    headers.forEach {
                        if (it.first.equals("Set-Cookie")) {
                            cookies.add(it.second)
                        }
                    }
                    preferenceRepository.setGigapodLogin(loginRequest)
                    GigapodLoginResponse(true)
                } else {
                    throw responseFail(resultData.authenticationError, resultData.all)
                }
            } else {
                throw NFALException(
                    NFALErrorCode.ErrorNetworkIssue,
                    "$response",
                    NxHttpResponseException(response.code(), response.message())
                )
            }
        }
    }

    /**
     * Builds the error for a response that reports failure: the server's all text becomes the
     * message and authenticationError becomes the error code name. It throws the NFALException
     * itself rather than only returning it.
     */
    private fun responseFail(authenticationError: String?, all: String?): Throwable {
        throw NFALException(
            NFALErrorCode.ErrorResponse, all,
            errorCodeName = authenticationError
        )
    }

    /**
     * Sends the logout request on the IO dispatcher; its response is not checked.
     */
    suspend fun logout() {
        withContext(Dispatchers.IO) {
            gigapodApiService.logout()
        }
    }

    /**
     * Maps a display-language name to the three-letter code the server API takes. Both sides are
     * display names rendered in the default locale, so on an English device "English" matches
     * Locale.US and gives "eng". Any language other than Korean or Japanese falls back to "eng".
     */
    private fun getLang(language: String): String {
        return when (language) {
            Locale.US.displayLanguage -> {
                "eng"
            }
            Locale.KOREA.displayLanguage,
            Locale.KOREAN.displayLanguage -> {
                "kor"
            }
            Locale.JAPAN.displayLanguage,
            Locale.JAPANESE.displayLanguage -> {
                "jpn"
            }
            else -> {
                "eng"
            }
        }
    }

    /**
     * Reads the default locale on every call, so a locale change shows up in the next request.
     */
    fun getLanguage(): String {
        val language = Locale.getDefault().displayLanguage
        return getLang(language)
    }

    /**
     * Logs in again with the given parameters, without switching dispatcher and without saving
     * them. A refused login and a non-2xx status both become ErrorNeedLogin, the same code an
     * expired session produces. uploadFilesAndCreateLinks uses this for its single retry.
     */
    override suspend fun refreshCookie(loginRequest: GigapodLoginParameters) {
        val response = gigapodApiService.login(loginRequest.id, loginRequest.password, getLanguage())
        if (response.isSuccessful) {
            val resultData = response.body()!!
            if (!resultData.success) {
                throw NFALException(
                    NFALErrorCode.ErrorNeedLogin,
                    "",
                    null
                )
            }
        } else {
            throw NFALException(
                NFALErrorCode.ErrorNeedLogin,
                "",
                null
            )
        }
    }

    /**
     * Lists the folders under node by decoding the body as a JSON array; getAttachmentsDirectory
     * passes null to get the top level, and a null decode result gives an empty list.
     */
    override suspend fun getFolderList(node: String?): List<GigapodCloudRootFolder> {
        return withContext(Dispatchers.IO) {
            try {
                val response = gigapodApiService.getFolderList(node, getLanguage())
                if (response.isSuccessful) {
                    val body = response.body()
                    // A missing body is decoded as an empty string, which makes Moshi fail with an
                    // end-of-input IOException; the catch below reports it as ErrorNetworkIssue.
                    val result = body?.string() ?: ""
                    val listType = Types.newParameterizedType(List::class.java, GigapodCloudRootFolder::class.java)
                    val adapter = Moshi.Builder()
                        .add(KotlinJsonAdapterFactory())
                        .build()
                        .adapter<List<GigapodCloudRootFolder>>(listType)
                    val cloudFolderList = adapter.fromJson(result)
                    val items = mutableListOf<GigapodCloudRootFolder>()
                    cloudFolderList?.forEach {
                        items.add(it)
                    }
                    items
                } else {
                    throw NFALException(
                        NFALErrorCode.ErrorNetworkIssue,
                        "$response",
                        NxHttpResponseException(response.code(), response.message())
                    )
                }
            } catch (e: JsonDataException) {
                // JSON that parses but does not fit GigapodCloudRootFolder is reported as
                // ErrorInvalidRefreshToken.
                Timber.wtf(e)
                throw NFALException(NFALErrorCode.ErrorInvalidRefreshToken)
            } catch (e: JsonEncodingException) {
                // A body that is not well-formed JSON, such as the HTML login page sent on an
                // expired session, surfaces as ErrorNeedLogin. uploadFilesAndCreateLinks relies on
                // that code to trigger its retry.
                Timber.wtf(e)
                throw NFALException(
                    NFALErrorCode.ErrorNeedLogin,
                    "",
                    null
                )
            } catch (e: IOException) {
                // Transport failures, and read errors while decoding, map to ErrorNetworkIssue.
                Timber.wtf(e)
                throw NFALException(NFALErrorCode.ErrorNetworkIssue)
            }
        }
    }

    /**
     * Not a suspend function, so it can be called from any thread while an upload is running.
     */
    fun cancelUpload() {
        gigapodApiService.cancelUpload()
    }

    /**
     * Returns the folders and files under node as one decoded object. Unlike getFolderList, it
     * checks the Content-Type first, and a null decode result gives ErrorResponse.
     */
    override suspend fun getFolderAndFileList(node: String?): GigapodCloudFolderAndFile {
        return withContext(Dispatchers.IO) {
            val response = gigapodApiService.getFileList(node, getLanguage())
            if (response.isSuccessful) {
                if (checkNeedLogin(response)) {
                    // The body is read before throwing; ResponseBody.string() consumes and closes
                    // it, which releases the connection.
                    response.body()?.string()
                    throw NFALException(
                        NFALErrorCode.ErrorNeedLogin,
                        "",
                        null
                    )
                }
                val result = response.body()?.string() ?: ""
                Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                    .adapter(GigapodCloudFolderAndFile::class.java)
                    .fromJson(result) ?: throw NFALException(NFALErrorCode.ErrorResponse)
            } else {
                throw NFALException(
                    NFALErrorCode.ErrorNetworkIssue,
                    "$response",
                    NxHttpResponseException(response.code(), response.message())
                )
            }
        }
    }

    // The server answers with an HTML login page when the session has expired
    fun checkNeedLogin(response: Response<ResponseBody>): Boolean {
        // Example: "text/html; charset=UTF-8" contains "text/html" and gives true, while a missing
        // header or "application/json" gives false.
        val type = response.headers().get("Content-Type")
        if (type != null && type.contains("text/html")) {
            return true
        }
        return false
    }

    /**
     * Downloads the node's content into the cache directory and returns a URI from fileManager. A
     * missing body, a failed copy and a non-2xx status all become ErrorNetworkIssue with "download
     * fail", and IO errors become ErrorNetworkIssue.
     */
    override suspend fun downloadFile(node: String): GigapodDownloadFileResponse {
        return withContext(Dispatchers.IO) {
            try {
                val response = gigapodApiService.downloadFile(node)
                if (response.isSuccessful) {
                    val contentDisposition = response.headers().get("Content-Disposition")
                    // For example, `attachment; filename="report.pdf"` gives report.pdf, with
                    // quotes and spaces trimmed. When the header is absent or names no file, the
                    // node is used as the name.
                    val fileName = contentDisposition?.substringAfter("filename=", "")?.trim('"', ' ')?.ifEmpty { null } ?: node
                    val body = response.body() ?: throw NFALException(
                        NFALErrorCode.ErrorNetworkIssue,
                        "download fail"
                    )
                    val targetFile = downloadBodyToDownloadDirectory(fileName, body) ?: throw NFALException(
                        NFALErrorCode.ErrorNetworkIssue,
                        "download fail"
                    )
                    val attachmentUri = fileManager.createExternalAccessUri(targetFile)
                    GigapodDownloadFileResponse(attachmentUri)
                } else {
                    throw NFALException(
                        NFALErrorCode.ErrorNetworkIssue,
                        "download fail"
                    )
                }
            } catch (e: IOException) {
                Timber.wtf(e)
                throw NFALException(NFALErrorCode.ErrorNetworkIssue)
            }
        }
    }

    /**
     * Looks up Attachments among the top-level folders and returns its kid as the node. If the
     * folder is absent, it creates it at the top level, so later calls reuse the same folder. The
     * result is null only when createFolder gets a non-2xx status or decodes to null.
     */
    suspend fun getAttachmentsDirectory(): GigapodCloudCreateFolderResponse? {
        return withContext(Dispatchers.IO) {
            try {
                var attachmentsFolder = getFolderList(null).find { it.name == ATTACHMENTS_FOLDER }
                if (attachmentsFolder != null) {
                    GigapodCloudCreateFolderResponse(attachmentsFolder.kid, attachmentsFolder.name)
                } else {
                    createFolder(null, ATTACHMENTS_FOLDER)
                }
            } catch (e: JsonDataException) {
                Timber.wtf(e)
                throw NFALException(NFALErrorCode.ErrorResponse, e.message)
            }
        }
    }

    /**
     * Uploads the files one after another into filesUploadRequest.node and forwards each progress
     * value, paired with its file, to onProgress. The first failure throws, so later files are not
     * sent and the results gathered so far are dropped. An HTML response becomes ErrorNeedLogin.
     */
    override suspend fun uploadFiles(
        filesUploadRequest: FilesUploadRequest,
        onProgress: (UploadFile, Int) -> Unit,
        onError: (UploadFile, Exception) -> Unit
    ): ArrayList<GigapodFileUploadResponse> {
        return withContext(Dispatchers.IO) {
            val results = arrayListOf<GigapodFileUploadResponse>()
            filesUploadRequest.uploadFileList.forEach { file ->
                val response = gigapodApiService.uploadFile(filesUploadRequest.node, file) { onProgress(file, it) }
                if (response.isSuccessful) {
                    // The body is read before the Content-Type check so the HTML text can become
                    // the exception message.
                    val result = response.body()?.string() ?: ""
                    if (checkNeedLogin(response)) {
                        throw NFALException(
                            NFALErrorCode.ErrorNeedLogin,
                            result
                        )
                    }
                    val adapter = Moshi.Builder()
                        .add(KotlinJsonAdapterFactory())
                        .build()
                        .adapter(GigapodFileUploadResponse::class.java)
                    results.add(
                        adapter.fromJson(result) ?: throw NFALException(
                            NFALErrorCode.ErrorResponse,
                            ""
                        )
                    )
                } else {
                    throw NFALException(
                        NFALErrorCode.ErrorNetworkIssue,
                        "$response",
                        NxHttpResponseException(response.code(), response.message())
                    )
                }
            }

            results
        }
    }

    /**
     * Returns one share link per uploaded file, in upload order, all stored under
     * StorageType.GIGAPOD with the given shareOptions and the Uploaded state.
     */
    override suspend fun uploadFilesAndCreateLinks(
        updateFileList: List<DriveUploadFile>,
        shareOptions: AttachmentLinkShareOptions,
        onProgress: (DriveUploadFile, Int) -> Unit,
        onError: (DriveUploadFile, Exception) -> Unit
    ): List<CloudShareLink> {
        var uploadFileList: ArrayList<GigapodFileUploadResponse>
        var folderNode = ""
        val linkFileList = arrayListOf<CloudShareLink>()

        try {
            // Resolves the target folder. A null folder ends the call with an empty list before
            // anything is uploaded.
            getAttachmentsDirectory()?.let { node ->
                folderNode = node.node
            } ?: return linkFileList
        } catch (e: NFALException) {
            // Only ErrorNeedLogin is retried; every other error is rethrown unchanged, as is the
            // original one when no login is stored.
            if (e.errorCode != NFALErrorCode.ErrorNeedLogin) {
                throw e
            }

            // Session expired: log in again with the stored credentials and retry once
            preferenceRepository.getGigapodLogin()?.let { loginRequest ->
                refreshCookie(loginRequest)
            } ?: throw e

            // Second and last attempt: a further ErrorNeedLogin propagates to the caller.
            getAttachmentsDirectory()?.let { node ->
                folderNode = node.node
            } ?: return linkFileList
        }

        // Each DriveUploadFile becomes an UploadFile that keeps the same file object, so the
        // callbacks below can match events back by contentUri.
        val uploadFiles = arrayListOf<UploadFile>()
        updateFileList.forEach {
            uploadFiles.add(UploadFile(it.displayName, it.file))
        }

        val filesUploadRequest = FilesUploadRequest(
            node = folderNode,
            uploadFileList = uploadFiles
        )
        // Callbacks are mapped back to the caller's DriveUploadFile by content URI. When two
        // entries share a URI, the first one receives the events, and a file with no match
        // receives none.
        uploadFileList = uploadFiles(filesUploadRequest, { fileUpload, i ->
            val updateFile = updateFileList.find { it.file.contentUri == fileUpload.file.contentUri }
            updateFile?.let {
                onProgress(it, i)
            }
        }, { fileUpload, throwable ->
            val updateFile = updateFileList.find { it.file.contentUri == fileUpload.file.contentUri }
            updateFile?.let {
                onError(it, throwable)
            }
        })

        uploadFileList.forEach { fileUpload ->
            val uploadFileId = fileUpload.id
            // An upload result without an id cannot be linked, so the whole call fails with
            // ErrorResponse and any links already created are not returned.
            if (uploadFileId.isNullOrEmpty()) {
                throw NFALException(
                    NFALErrorCode.ErrorResponse
                )
            } else {
                val expire = shareOptions.expireDate
                // Flag for a link that never expires: no expireDate gives "1", while a set
                // expireDate gives an empty flag and the date from getExpirationDate is sent
                // instead.
                val expdate_unlimited: String = if (expire.isNullOrEmpty()) "1" else ""
                val password = shareOptions.password
                // A missing expiration date is sent as an empty string.
                val downdate: String = shareOptions.getExpirationDate(StorageType.GIGAPOD) ?: ""
                val fileLinkParameters = FileLinkParameters(
                    "f",
                    folderNode,
                    uploadFileId,
                    password,
                    downdate,
                    expdate_unlimited,
                    "${shareOptions.visitLimit}",
                    null
                )

                // A link is added only when createFileLink returns a response; its URL is server
                // and linkpath joined with nothing in between.
                createFileLink(fileLinkParameters)?.let { linkResponse ->
                    Timber.tag("CloudStorage").d("Upload&CreateFileLink [link] file : ${fileUpload.name}, link : ${linkResponse.server}${linkResponse.linkpath}")
                    // The upload URI is found by file name, falling back to the only file when a
                    // single one was uploaded. fileSize defaults to 0 when the server gives no
                    // size.
                    linkFileList.add(
                        JiranCloudStorageShareLink(
                            path = "${linkResponse.server}${linkResponse.linkpath}",
                            name = fileUpload.name,
                            fileSize = fileUpload.size?.toLong() ?: 0,
                            storageType = StorageType.GIGAPOD,
                            uploadUri = (uploadFiles.find { it.fileName == fileUpload.name } ?: uploadFiles.singleOrNull())?.file?.contentUri.toString(),
                            uploadedNode = uploadFileId,
                            linkId = linkResponse.linkid,
                            shareOptions = shareOptions,
                            state = CloudShareLinkState.Uploaded
                        )
                    )
                }
            }
        }

        return linkFileList
    }

    /**
     * Asks the server for a share link and returns the decoded response only when its success flag
     * is true. HTML gives ErrorNeedLogin, a body reporting failure gives ErrorResponse with its
     * all text, and a body that decodes to null gives ErrorNetworkIssue with the status.
     */
    override suspend fun createFileLink(fileLinkParameters: FileLinkParameters): GigapodLinkResponse? {
        return withContext(Dispatchers.IO) {
            val response = gigapodApiService.createLink(fileLinkParameters)
            if (response.isSuccessful) {
                if (checkNeedLogin(response)) {
                    // Consumed and closed before throwing, as in getFolderAndFileList.
                    response.body()?.string()
                    throw NFALException(
                        NFALErrorCode.ErrorNeedLogin,
                        "",
                        null
                    )
                }
                val result = response.body()?.string() ?: ""
                val linkResponse = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                    .adapter(GigapodLinkResponse::class.java)
                    .fromJson(result)
                linkResponse?.let {
                    if (it.success) {
                        it
                    } else {
                        throw NFALException(NFALErrorCode.ErrorResponse, it.all)
                    }
                } ?: throw NFALException(
                    NFALErrorCode.ErrorNetworkIssue,
                    "$response",
                    NxHttpResponseException(response.code(), response.message())
                )
            } else {
                throw NFALException(
                    NFALErrorCode.ErrorNetworkIssue,
                    "$response",
                    NxHttpResponseException(response.code(), response.message())
                )
            }
        }
    }

    /**
     * A non-2xx status gives null rather than an exception; getAttachmentsDirectory passes that
     * null on, and uploadFilesAndCreateLinks then returns no links. JSON shape errors become
     * ErrorResponse and IO errors become ErrorNetworkIssue.
     */
    private suspend fun createFolder(
        parentNode: String?,
        name: String
    ): GigapodCloudCreateFolderResponse? {
        return withContext(Dispatchers.IO) {
            val response = gigapodApiService.createFolder(parentNode, name)
            try {
                if (response.isSuccessful) {
                    if (checkNeedLogin(response)) {
                        response.body()?.string()
                        throw NFALException(
                            NFALErrorCode.ErrorNeedLogin,
                            "",
                            null
                        )
                    }
                    val result = response.body()?.string() ?: ""
                    Moshi.Builder()
                        .add(KotlinJsonAdapterFactory())
                        .build()
                        .adapter(GigapodCloudCreateFolderResponse::class.java)
                        .fromJson(result)
                } else {
                    null
                }
            } catch (e: JsonDataException) {
                Timber.wtf(e)
                throw NFALException(NFALErrorCode.ErrorResponse, e.message)
            } catch (e: IOException) {
                Timber.wtf(e)
                throw NFALException(NFALErrorCode.ErrorNetworkIssue)
            }
        }
    }

    /**
     * Streams the body into cacheDir. A file with the same name is overwritten because
     * FileOutputStream truncates it. Any exception is logged and gives null, which downloadFile
     * reports as a failed download.
     */
    private fun downloadBodyToDownloadDirectory(fileName: String?, body: ResponseBody): File? {
        return try {
            body.byteStream().use { inStream ->
                // Only the last path segment is used so the file stays inside the cache directory
                val file = File(context.cacheDir, File(fileName.orEmpty()).name)
                FileOutputStream(file).use { outStream ->
                    val copyBuffer = ByteArray(4096)
                    var size = inStream.read(copyBuffer)
                    // read returns -1 at the end of the stream, and each write copies only the
                    // bytes actually read; for example, a 10000-byte body read in full chunks is
                    // written as 4096, 4096 and 1808 bytes.
                    while (size != -1) {
                        outStream.write(copyBuffer, 0, size)
                        size = inStream.read(copyBuffer)
                    }
                    outStream.flush()
                }
                file
            }
        } catch (e: Exception) {
            Timber.wtf(e)
            null
        }
    }

}
