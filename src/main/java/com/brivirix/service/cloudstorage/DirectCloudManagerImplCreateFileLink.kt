/*
 * Asks the cloud API service to create a share link for one target and returns the link URL
 * together with the caller's filename. The request fields are copied one to one into
 * CreateLinkParameters, and the call runs on the IO dispatcher. Failures split into two kinds: an
 * HTTP status outside the success range, and a success status whose body reports success as false.
 */
package com.brivirix.service.cloudstorage

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.api.dcloud.model.CreateLinkParameters
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CloudStorageFileLinkResponse
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileLinkRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DirectCloudManagerImpl.createFileLink(fileLinkRequest: FileLinkRequest): CloudStorageFileLinkResponse =
    withContext(Dispatchers.IO) {
        val request = CreateLinkParameters(
            target_type = fileLinkRequest.target_type,
            target_seq = fileLinkRequest.target_seq,
            view_option = fileLinkRequest.view_option,
            expiration_date = fileLinkRequest.expiration_date,
            flag_readable = fileLinkRequest.flag_readable,
            flag_writable = fileLinkRequest.flag_writable,
            limit_count = fileLinkRequest.limit_count,
            password = fileLinkRequest.password
        )
        val response = directCloudApiService.createFileLink(request)
        // isSuccessful only checks the HTTP status (2xx), so a 200 can still carry a refused
        // operation; the success flag in the body is checked next.
        return@withContext if (response.isSuccessful) {
            val linkResponse = response.body()!!
            if(linkResponse.success) {
                // The filename comes from the request, not the server, so the caller gets the name
                // it asked to share back beside the server's URL.
                CloudStorageFileLinkResponse(
                    linkResponse.url,
                    fileLinkRequest.filename
                )
            } else {
                // responseFail turns the server's result_code and all message into the exception
                // thrown here.
                throw responseFail(linkResponse.result_code, linkResponse.all)
            }
        } else {
            // A non-2xx status, say 403, becomes ErrorNetworkIssue with the raw response text, and
            // its code and message are kept in the NxHttpResponseException cause.
            throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
        }
    }
