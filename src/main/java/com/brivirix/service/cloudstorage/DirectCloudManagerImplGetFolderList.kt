/*
 * Lists the subfolders of one folder node as CloudStorageFolder values. An NFALException from the
 * API call is logged and swallowed unless its code is ErrorInvalidRefreshToken, which is rethrown.
 * A swallowed error leaves response null and ends in the ErrorNetworkIssue branch, and an
 * unsuccessful body is thrown via responseFail.
 */
package com.brivirix.service.cloudstorage

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.api.dcloud.model.FolderListParameters
import com.brivirix.hd3.api.dcloud.model.FolderListResponse
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CloudStorageFolder
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FolderListRequest

import retrofit2.Response
import timber.log.Timber

/**
 * 폴더 목록을 조회한다.
 */
internal suspend fun DirectCloudManagerImpl.getFolderList(folderListRequest: FolderListRequest): List<CloudStorageFolder>? {
    val folderListParameters = FolderListParameters(
        path = folderListRequest.node,
        language = language
    )
    // This is nullable and declared outside the try so that the failure branch can handle a
    // swallowed exception, when no response exists.
    var response: Response<FolderListResponse>? = null
    try {
        response = directCloudApiService.getFolderList(folderListParameters)
    } catch (error: NFALException) {
        Timber.e(error)
        if (error.errorCode == NFALErrorCode.ErrorInvalidRefreshToken) {
            throw error
        }
    }

    if (response != null && response.isSuccessful) {
        val resultResponse = response.body()!!
        return if (resultResponse.success) {
            val folderList = mutableListOf<CloudStorageFolder>()
            // A null lists field gives an empty list rather than null.
            resultResponse.lists?.forEach {
                val folder = CloudStorageFolder(
                    datetime = it.datetime,
                    dir_seq = it.dir_seq,
                    name = it.name,
                    node = it.node,
                    parent_node = it.parent_node,
                    type = it.type
                )
                folderList.add(folder)
            }
            folderList

        } else {
            throw responseFail(
                resultResponse.result_code,
                resultResponse.all
            )
        }
    } else {
        // When there is no response, the message is null and the wrapped HTTP exception gets code
        // 0 and an empty message.
        throw NFALException(
            NFALErrorCode.ErrorNetworkIssue,
            response?.toString(),
            NxHttpResponseException(response?.code() ?: 0, response?.message() ?: "")
        )
    }
}
