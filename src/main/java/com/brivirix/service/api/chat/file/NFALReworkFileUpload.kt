/*
 * Uploads a chat file and an optional preview to a room as one multipart form, then turns the
 * server's reply into a ChatRemoteFile. executeInternal builds the parts and adds a JSON digest
 * list when a replace key is given. It runs the call synchronously and picks the main file's entry
 * from the reply. Before returning, createChatFile copies the file and preview into local chat
 * storage under the digest the server returned.
 */
package com.brivirix.service.api.chat.file

import android.net.Uri
import android.util.Log
import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.FileUploadProgressCallback
import com.brivirix.hd3.domain.model.ProgressInterceptor
import com.brivirix.hd3.domain.model.chat.ChatRemoteFile
import com.brivirix.hd3.domain.platform.cypher.file.IFile
import com.brivirix.hd3.domain.utils.MimeTable
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.ReworkFileUploadItemResponse
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import org.apache.commons.io.IOUtils
import timber.log.Timber

class NFALReworkFileUpload(serviceUrl: String, domainFactory: DomainFactory) : NFALBaseService<NFALReworkFileUpload.Param, ChatRemoteFile>(serviceUrl, domainFactory) {

    private val fileManager = domainFactory.fileManager

    /**
     * Failures arrive as exceptions. A response that is not successful goes through throwError. A
     * missing body raises NFALException with ErrorNetworkIssue. Missing responseData goes through
     * throwNetworkIssue.
     */
    override fun executeInternal(account: AccountEntity, params: Param): ChatRemoteFile {
        val service = createChat(account, networkInterceptor = ProgressInterceptor())
        // An explicit contentType wins. Otherwise the type is looked up from the original
        // fileName, not from the rename.
        val contentType = params.contentType ?: MimeTable.getMimeType(params.fileName)
        val fileName = params.renameFileName ?: params.fileName
        val replaceFileKey = params.replaceFileKey

        val builder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("files", fileName, params.file.asRequestBody(contentType.toMediaTypeOrNull()))

        val hasThumbNail = params.preview != null

        if (params.preview != null) {
            // The preview goes under the same "files" field, named after the main file plus
            // "_thumb". The reply entries are later told apart by that suffix.
            val previewFileName = "${fileName}_thumb"
            builder.addFormDataPart("files", previewFileName, params.preview.asRequestBody("image/jpg".toMediaTypeOrNull()))
        }

        if (replaceFileKey != null) {
            // For fileName a.png, key k and a preview, the list holds a.png with k and a.png_thumb
            // with thumb/k.
            val digest = createReplaceJson(fileName, replaceFileKey, hasThumbNail)
            builder.addFormDataPart("digests", digest)
        }

        val requestBody = builder.build()

        // execute blocks the calling thread until the reply arrives. The callback is handed to the
        // service for upload progress.
        val response = service.fileUpload(params.roomId, requestBody, params.callback).execute()

        if (!response.isSuccessful) {
            response.throwError()
        }

        Log.d("NFALReworkFileUpload", "upload complete")

        val body = response.body() ?: throw NFALException(
            NFALErrorCode.ErrorNetworkIssue,
            response.toString(),
            NxHttpResponseException(
                response.code(),
                response.message()
            ))

        val result = body.responseData ?: throw throwNetworkIssue(response)
        val mainFile = params.dimension
        // With a thumbnail in the response, pick the entry of the main file
        val attachmentResponse = if (result.list.size == 1) {
            result.list[0]
        } else {
            // first throws if every entry ends in "_thumb". So a reply holding only preview
            // entries fails here.
            result.list.first { !it.fileName.endsWith("_thumb") }
        }

        // Local copies are made only after a successful upload with a parsed reply, and they are
        // keyed by the server's digest.
        createChatFile(params, attachmentResponse)

        return ChatRemoteFile(
            key = attachmentResponse.digest,
            fileName = attachmentResponse.fileName,
            fileSize = attachmentResponse.fileSize,
            localUri = params.contentUri,
            remoteUri = null,
            fileType = attachmentResponse.mimeType,
            dimension = mainFile,
            verify = attachmentResponse.verify,
            replaceFileKey = attachmentResponse.tempDigest
        )
    }

    private fun createChatFile(param: Param, response: ReworkFileUploadItemResponse) {
        val dst = fileManager.createChatFile(param.roomId, response.digest)
        // Deleting any existing file first means the copy never leaves stale trailing bytes from
        // an older, longer file.
        if (dst.exists()) {
            dst.delete()
        }
        val src = param.file
        src.newBufferedInputStream().use { input ->
            dst.newBufferedOutputStream().use { output ->
                IOUtils.copy(input, output)
                output.flush()
            }
        }

        val previewSrc = param.preview

        if (previewSrc != null) {
            val previewDst = fileManager.createChatFilePreview(param.roomId, response.digest)
            if (!previewDst.exists()) {
                previewDst.createNewFile()
            }

            // A failed preview copy is only logged, so the upload still returns a result. A failed
            // main file copy above propagates to the caller.
            try {
                previewSrc.newBufferedInputStream().use { input ->
                    previewDst.newBufferedOutputStream().use { output ->
                        IOUtils.copy(input, output)
                        output.flush()
                    }
                }
            } catch (e: Exception) {
                Timber.wtf(e)
            }
        }
    }

    /**
     * The array has one entry for the main file. When includeThumb is set, a second entry follows
     * for name_thumb with digest thumb/digest. trimIndent strips the shared leading whitespace of
     * the template lines.
     */
    fun createReplaceJson(fileName: String, fileDigest: String, includeThumb: Boolean) : String {
        val name = escapeJson(fileName)
        val digest = escapeJson(fileDigest)
        val builder = StringBuilder()
        builder.append(
            """
    [
      {
        "file_name": "$name",
        "file_digest": "$digest"
      }"""
        )

        if (includeThumb) {
            val thumbFileName = "${name}_thumb"
            val thumbFileDigest = "thumb/$digest"

            builder.append("""
          ,
          {
            "file_name": "$thumbFileName",
            "file_digest": "$thumbFileDigest"
          }""")
        }

        builder.append("]")

        return builder.toString().trimIndent()
    }

    // Keeps quotes and backslashes in names from breaking the JSON string values
    private fun escapeJson(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"")

    /**
     * When renameFileName is set, it replaces fileName in the upload and in the digest list.
     * contentUri and dimension pass through unchanged into the returned ChatRemoteFile.
     */
    data class Param(
        val roomId: Long,
        val fileName: String,
        val contentUri: Uri,
        val contentType: String?,
        val file: IFile,
        val dimension: String?,
        val preview: IFile?,
        val renameFileName: String?,
        val replaceFileKey: String?,
        val callback: FileUploadProgressCallback? = null
    )
}
