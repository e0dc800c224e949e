/*
 * Asks the cloud API for a thumbnail download URL for files in one folder node and turns the
 * outcome into a ThumbnailResponse, null or an exception. An HTTP failure becomes an NFALException
 * with ErrorNetworkIssue; on HTTP success the body's success flag and result code decide.
 */
package com.brivirix.service.cloudstorage

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.api.dcloud.model.DownloadThumbnailsParameters
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.ThumbnailRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.ThumbnailResponse

internal suspend fun DirectCloudManagerImpl.downloadThumbnails(request: ThumbnailRequest): ThumbnailResponse? {
    val downloadThumbnailsParameters = DownloadThumbnailsParameters(
        path = request.node,
        fileSequences = request.file_seqs,
        language = language
    )

    val response = directCloudApiService.getThumbnails(downloadThumbnailsParameters)
    if (response.isSuccessful) {
        // The body is assumed present on HTTP success, so a missing body throws a
        // NullPointerException here.
        val thumbNailResponse = response.body()!!
        return if (thumbNailResponse.success)
            ThumbnailResponse(thumbNailResponse.download_url, request.node)

        else if (thumbNailResponse.result_code.equals("4001") || thumbNailResponse.result_code.equals(
                "00"
            )
        ) {
            // Result codes 4001, 00 and 4002 return null instead of failing, so callers must treat
            // null as no thumbnail; any other code is thrown via responseFail.
            null

        } else if (thumbNailResponse.result_code.equals("4002")) {
            null

        } else {
            throw responseFail(
                thumbNailResponse.result_code,
                thumbNailResponse.all
            )
        }

    } else {
        throw NFALException(
            NFALErrorCode.ErrorNetworkIssue,
            response.toString(),
            NxHttpResponseException(response.code(), response.message())
        )
    }
}
