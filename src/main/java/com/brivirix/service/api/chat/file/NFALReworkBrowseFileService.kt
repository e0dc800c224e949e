/*
 * Fetches one page of a chat room's files from the remote chat service, newest first, narrowed by
 * file kind and optionally by a file-name query. executeInternal builds a list of filter
 * expressions and returns an empty page early when a query is blank. Otherwise it calls fileBrowse
 * with the skip, limit, filters and sort, and maps each returned item to ChatRemoteFile. A missing
 * body or payload raises a network-issue error, and a non-success response goes to throwError.
 */
package com.brivirix.service.api.chat.file

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.chat.FileKind
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.ChatRemoteFile
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.ReworkChatFileListResponse
import com.brivirix.service.remap.toRemote
import com.lansavik.foundation.model.browse.BrowseQueryParams
import com.lansavik.foundation.model.browse.BrowseResult
import com.lansavik.foundation.model.browse.BrowserMode
import timber.log.Timber

class NFALReworkBrowseFileService(
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALReworkBrowseFileService.Param, BrowseResult<ChatRemoteFile>>(serviceUrl, domainFactory, true) {

    data class Param(
        val chatRoomId: Long,
        val fileKind: FileKind,
        val queryParam: BrowseQueryParams
    )

    override fun executeInternal(account: AccountEntity, params: Param): BrowseResult<ChatRemoteFile> {
        val service = createChat(account)

        val sort = "update_time desc"
        val defaultFilter = "chat_room_id eq ${params.chatRoomId}"
        /**
         * The when is exhaustive over FileKind. PhotoVideo keeps mimetypes starting with video or
         * image, Files uses a negative lookahead to keep everything else, and FileLinks filters
         * only on file_type.
         */
        val fileTypeFilter = when (params.fileKind) {
            FileKind.PhotoVideo -> listOf("attachments.mimetype re ^video|^image", "file_type eq file")
            FileKind.Files -> listOf("attachments.mimetype re ^(?!video|image)", "file_type eq file")
            FileKind.FileLinks -> listOf("file_type eq link")
        }

        /**
         * Filters are ordered as room, then optional name match, then the kind filters.
         */
        val queryFIlters = mutableListOf(defaultFilter).apply {
            when (params.queryParam.targetField) {
                BrowserMode.Browser -> {}
                BrowserMode.Query -> add("attachments.file_name like ${params.queryParam.argumentQuery}")
            }
            addAll(fileTypeFilter)
        }

        /**
         * This check runs after the filters are built but before any network call, so a blank
         * search costs no request.
         */
        if (params.queryParam.targetField == BrowserMode.Query && params.queryParam.argumentQuery.isBlank()) {
            return BrowseResult(emptyList(), false, 0)
        }

        Timber.tag("okhttp").v(
            "file browser type=%s, skip=%d query=%s",
            params.queryParam.targetField,
            params.queryParam.range.nextPosition,
            params.queryParam.argumentQuery
        )
        /**
         * Skip comes from range.nextPosition and page size from limit.
         */
        val response = service.fileBrowse(params.queryParam.range.nextPosition, params.queryParam.limit, queryFIlters, sort).execute()
        Timber.tag("okhttp").v(
            "file browser [end] type=%s, skip=%d query=%s",
            params.queryParam.targetField,
            params.queryParam.range.nextPosition,
            params.queryParam.argumentQuery
        )

        if (response.isSuccessful) {
            val baseModel = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
            val listResponse: ReworkChatFileListResponse = baseModel.responseData ?: throw throwNetworkIssue(response)
            val list = listResponse.list.map {
                it.toRemote()
            }

            // A full page means more items may follow
            val hasNext = listResponse.list.size == params.queryParam.limit

            // With a limit of 20, a page of 20 items gives hasNext true even if nothing remains,
            // so one more empty page may be requested. A page of 7 gives false.
            return BrowseResult(list, hasNext, 0)
        } else {
            response.throwError()
        }
    }
}
