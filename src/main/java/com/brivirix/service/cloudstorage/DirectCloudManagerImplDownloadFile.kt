/*
 * Asks the cloud API service for a download URL for one file, rather than the file bytes, and
 * returns that URL. It sends the same FileDownloadParameters as directDownloadFile, including
 * flag_direct from the request. It expects a JSON reply carrying success, url, result_code and
 * all.
 */
package com.brivirix.service.cloudstorage

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.api.dcloud.model.FileDownloadParameters
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CloudStorageFileResponse
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileDownloadRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DirectCloudManagerImpl.downloadFile(request: FileDownloadRequest): CloudStorageFileResponse =
    withContext(Dispatchers.IO) {
        val fileDownloadParameters = FileDownloadParameters(
            node = request.node,
            name = request.name,
            file_seq = request.file_seq,
            flag_direct = request.flag_direct,
            language = language
        )
        val response = directCloudApiService.downloadFile(fileDownloadParameters)
        // A 2xx status alone is not enough; the body's success flag decides between returning the
        // URL and throwing the exception from responseFail.
        return@withContext if (response.isSuccessful) {
            val linkResponse = response.body()!!
            if(linkResponse.success) {
                CloudStorageFileResponse(
                    url = linkResponse.url,
                )
            } else {
                throw responseFail(linkResponse.result_code, linkResponse.all)
            }
        } else {
            // A failed status keeps its code and message in the NxHttpResponseException cause.
            throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
        }
    }
