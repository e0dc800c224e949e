/*
 * Downloads file bytes straight from the cloud API service into the download directory and returns
 * a URI for the saved file. The response body is either the file itself or a JSON object, so the
 * content type is checked first. Only a non-JSON body is written to disk through
 * downloadBodyToDownloadDirectory, and the resulting file is turned into a URI by
 * fileManager.createExternalAccessUri. Every failure path throws NFALException.
 */
package com.brivirix.service.cloudstorage

import com.google.gson.Gson
import com.brivirix.hd3.api.dcloud.model.DownloadFileResponse
import com.brivirix.hd3.api.dcloud.model.FileDownloadParameters
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CloudStorageDownloadFileResponse
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileDownloadRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DirectCloudManagerImpl.directDownloadFile(request: FileDownloadRequest): CloudStorageDownloadFileResponse =
    withContext(Dispatchers.IO) {
        val fileDownloadParameters = FileDownloadParameters(
            node = request.node,
            name = request.name,
            file_seq = request.file_seq,
            flag_direct = request.flag_direct,
            language = language
        )
        val response = directCloudApiService.directDownloadFile(fileDownloadParameters)

        return@withContext if (response.isSuccessful) {
            val body = response.body()
            // Only type and subtype are joined, so parameters drop out: application/json;
            // charset=utf-8 becomes application/json and still matches the check below.
            val contentType = body?.contentType()?.let { "${it.type}/${it.subtype}" }
            if (contentType == "application/json") {
                // A JSON body instead of file content carries an error result
                val bodyString = body?.string()
                if (bodyString != null) {
                    val errorBody = Gson().fromJson(bodyString, DownloadFileResponse::class.java)
                    // Only a reply that says success false maps to ErrorAccessDenied with the
                    // server's message. A JSON body with success true, or a body that yields no
                    // string, falls through to the generic failure below.
                    if (!errorBody.success) {
                        throw NFALException(
                            NFALErrorCode.ErrorAccessDenied,
                            errorBody.all
                        )
                    }
                }
                throw NFALException(
                    NFALErrorCode.ErrorNetworkIssue,
                    "download fail"
                )
            } else if (body != null) {
                // The file is saved under request.name. A null result means no file came back from
                // the write, and it ends in the same download fail error.
                val file = downloadBodyToDownloadDirectory(request.name, body)
                if (file != null) {
                    val fileUri = fileManager.createExternalAccessUri(file)
                    CloudStorageDownloadFileResponse(
                        uri = fileUri
                    )
                } else {
                    throw NFALException(
                        NFALErrorCode.ErrorNetworkIssue,
                        "download fail"
                    )
                }
            } else {
                throw NFALException(
                    NFALErrorCode.ErrorNetworkIssue,
                    "download fail"
                )
            }
        } else {
            // A non-2xx status here attaches no HTTP code or cause, only the fixed message.
            throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                "download fail"
            )
        }
    }
