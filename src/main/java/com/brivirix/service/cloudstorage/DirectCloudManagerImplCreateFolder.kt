/*
 * Creates a folder through the cloud API service and maps the reply into a domain response whose
 * name, node and path come from the server. The call runs on the IO dispatcher and follows two
 * failure paths: an HTTP status failure becomes a network error, and a body-level failure goes
 * through responseFail.
 */
package com.brivirix.service.cloudstorage

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.api.dcloud.model.CreateFolderParameters
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CloudStorageCreateFolderResponse
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CreateFolderRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DirectCloudManagerImpl.createFolder(createFolderRequest: CreateFolderRequest): CloudStorageCreateFolderResponse =
    withContext(Dispatchers.IO) {
        // The manager's language is sent along with the node and name, which come straight from
        // the request.
        val createFolderParameters = CreateFolderParameters(
            node = createFolderRequest.node,
            name = createFolderRequest.name,
            language = language
        )

        val response = directCloudApiService.createFolder(createFolderParameters)
        return@withContext if (response.isSuccessful) {
            val createFolder = response.body()!!
            if (createFolder.success) {
                // name, node and path are read from the server reply rather than the request, so
                // the caller sees what the server created.
                CloudStorageCreateFolderResponse(
                    name = createFolder.name,
                    node = createFolder.node,
                    path = createFolder.path
                )
            } else {
                throw responseFail(createFolder.result_code, createFolder.all)
            }
        } else {
            // The status code and message survive as the cause, so callers can tell, for example,
            // a 401 from a 500.
            throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
        }
    }
