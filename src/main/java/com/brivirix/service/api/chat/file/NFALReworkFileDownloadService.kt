/*
 * Downloads a chat file, file preview or room photo over HTTP into a caller-supplied IFile.
 * executeInternal picks the request by ChatDownloadType and rejects failed or JSON replies. It
 * then streams the body into a cache temp file while reporting progress, copies that temp file to
 * Param.file and deletes it. Errors surface as NFALException, and the destination is written only
 * after the full body has arrived and the cancel check has passed.
 */
package com.brivirix.service.api.chat.file

import androidx.core.os.CancellationSignal

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.api.base.http.NxProgressOutputStream
import com.brivirix.hd3.api.base.http.NxProgressStreamCallback
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.manager.FileManager
import com.brivirix.hd3.domain.model.chat.ChatDownloadType
import com.brivirix.hd3.domain.platform.cypher.file.IFile
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError

import java.io.BufferedInputStream

import org.apache.commons.io.IOUtils

class NFALReworkFileDownloadService(
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALReworkFileDownloadService.Param, IFile>(serviceUrl, domainFactory) {
    /**
     * Inputs for one download; when cancelSignal or progressCallback is null, cancellation is not
     * checked or no progress is reported.
     */
    data class Param(
        val roomId: Long,
        val fileKey: String,
        val downloadType: ChatDownloadType,
        val file: IFile,
        val cancelSignal: CancellationSignal?,
        val progressCallback: ((Int) -> Unit)?
    )

    private val fileManager: FileManager = domainFactory.fileManager

    override fun executeInternal(account: AccountEntity, params: Param): IFile {
        val service = createChat(account)

        // Each ChatDownloadType value has its own branch, and each branch executes its call
        // synchronously.
        val response = when (params.downloadType) {
            ChatDownloadType.FilePreview -> service.fileDownloadPreview(params.roomId, params.fileKey).execute()
            ChatDownloadType.File -> service.fileDownload(params.roomId, params.fileKey).execute()
            ChatDownloadType.ChatRoomPhoto -> service.downloadChatRoomPhoto(params.roomId, params.fileKey).execute()
        }

        if (response.isSuccessful) {
            // A successful response with no body becomes ErrorNetworkIssue, with the HTTP code and
            // message as its cause.
            val inputStream = response.body()?.byteStream() ?: run {
                throw NFALException(errorCode = NFALErrorCode.ErrorNetworkIssue, message = response.toString(), cause = NxHttpResponseException(response.code(), response.message()))
            }

            // The check is a substring match, so "application/json; charset=utf-8" also counts as
            // JSON.
            val contentType = response.headers().get("content-type")

            // A JSON body here is an error reply, not file content
            if (contentType != null && contentType.contains("json")) {
                throw NFALException(errorCode = NFALErrorCode.ErrorFileNotExist)
            }

            val dataStream = BufferedInputStream(inputStream)
            val tempFile = fileManager.createCacheTempFile(destPrefix = "temp_file")

            try {
                // end() reports -1, so a listener can tell completion apart from the counts passed
                // by process.
                val progressCallback = if (params.progressCallback != null) {
                    object : NxProgressStreamCallback {
                        override fun begin() = Unit
                        override fun process(count: Int) {
                            params.progressCallback.invoke(count)
                        }
                        override fun end() = params.progressCallback.invoke(-1)
                    }
                } else {
                    null
                }

                val outputStream = NxProgressOutputStream(
                    out = tempFile.newBufferedOutputStream(),
                    l = progressCallback
                )
                // The nested use blocks close os before ins, and both close even when the cancel
                // check throws.
                dataStream.use { ins ->
                    outputStream.use { os ->
                        IOUtils.copy(ins, os)
                        os.flush()
                        // Cancellation is checked once, after the whole body is copied; a cancel
                        // then throws ErrorInterrupted and params.file is not written.
                        if (params.cancelSignal != null && params.cancelSignal.isCanceled) {
                            throw NFALException(errorCode = NFALErrorCode.ErrorInterrupted)
                        }
                    }
                }

                // Copying only after a complete download keeps a partial body out of params.file.
                IFile.copyTo(tempFile, params.file)
            } finally {
                // This runs on success and on every throw inside the try, so the temp file is
                // removed either way.
                tempFile.delete()
            }
        } else {
            // when file is deleted or not exist, server will return 404 error.
            if (response.code() == 404) {
                throw NFALException(errorCode = NFALErrorCode.ErrorFileNotExist)
            }
            // Failures other than 404 are handed to throwError.
            response.throwError()
        }
        // Returns the same IFile passed in Param, which now holds the downloaded bytes.
        return params.file
    }
}
