/*
 * Fetches one page of a folder's file listing, using the request's sort, limit and offset, and
 * converts it into a CloudStorageFileList. The result object is built around an empty mutable list
 * that is filled in place afterwards, so the returned object holds the added entries. HTTP
 * failures raise an NFALException with ErrorNetworkIssue, and an unsuccessful body is thrown via
 * responseFail.
 */
package com.brivirix.service.cloudstorage

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.api.dcloud.model.FileListParameters
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CloudStorageFile
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CloudStorageFileList
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileListRequest

internal suspend fun DirectCloudManagerImpl.getFileList(fileListRequest: FileListRequest): CloudStorageFileList? {
    val fileListParameters = FileListParameters(
        path = fileListRequest.node,
        sort = fileListRequest.sort,
        limit = fileListRequest.limit,
        offset = fileListRequest.offset,
        language = language
    )

    val response = directCloudApiService.getFileList(fileListParameters)
    // The body is read before the status check and may be null for a failed response, but it is
    // only dereferenced inside the success branch.
    val fileListResponse = response.body()
    if (response.isSuccessful) {
        return if (fileListResponse!!.success) {
            val fileList = arrayListOf<CloudStorageFile>()
            // A missing total defaults to 0 and a missing lastPage to true, so a sparse response
            // reads as one empty last page.
            val returnList = CloudStorageFileList(
                total = fileListResponse.total ?: 0,
                lastPage = fileListResponse.lastPage ?: true,
                fileList = fileList,
            )
            // A total of zero returns the empty result without reading lists. A null total does
            // not equal 0, so it takes the else branch.
            if (fileListResponse.total == 0)
                returnList
            else {
                // No list in the response while the total is not zero yields null
                fileListResponse.lists?.let { lists ->
                    lists.forEach {
                        // Each entry is copied field by field in list order, with fileSeq stored
                        // as file_seq.
                        fileList.add(
                            CloudStorageFile(
                                datetime = it.datetime,
                                name = it.name,
                                file_seq = it.fileSeq,
                                creator = it.creator,
                                extension = it.extension,
                                size = it.size,
                                sizetext = it.sizetext
                            )
                        )
                    }
                    returnList
                }
            }

        } else {
            throw responseFail(
                fileListResponse.result_code,
                fileListResponse.all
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
