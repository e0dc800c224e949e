/*
 * Requests a viewer URL for one file, identified only by its file_seq, and returns that URL. The
 * call runs on the IO dispatcher and separates HTTP failures from replies whose success flag is
 * false.
 */
package com.brivirix.service.cloudstorage

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.api.dcloud.model.FileViewerParameters
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CloudStorageFileViewerResponse
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileViewerRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DirectCloudManagerImpl.createViewer(fileViewerRequest: FileViewerRequest): CloudStorageFileViewerResponse =
    withContext(Dispatchers.IO) {
        val parameters = FileViewerParameters(file_seq = fileViewerRequest.file_seq)
        val response = directCloudApiService.createFileViewer(parameters)
        // Only a 2xx status reaches the body; the body's success flag still decides between
        // returning the URL and throwing through responseFail.
        return@withContext if (response.isSuccessful) {
            val viewerResponse = response.body()!!
            if(viewerResponse.success) {
                CloudStorageFileViewerResponse(
                    url = viewerResponse.url
                )
            } else {
                throw responseFail(viewerResponse.result_code, viewerResponse.all)
            }
        } else {
            // A non-2xx status carries its code and message in the NxHttpResponseException cause.
            throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
        }
    }
