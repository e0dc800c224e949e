/*
 * Searches chat message content for a query, either inside one room or across every room, and
 * returns one page as domain chat data. executeInternal returns an empty page for a blank query
 * without calling the server. Otherwise it builds a filter list and a newest-first sort and picks
 * the room or global endpoint. It then unwraps the body and payload, raising NFALException when
 * either is missing, and converts each hit using the local chat room and member repositories.
 */
package com.brivirix.service.api.chat.search

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.TransientChatData
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.remap.toRemote
import com.lansavik.foundation.model.browse.BrowseQueryParams
import com.lansavik.foundation.model.browse.BrowseResult

class NFALReworkFindInChatService(serviceUrl: String, domainFactory: DomainFactory) :
    NFALBaseService<NFALReworkFindInChatService.Param, BrowseResult<TransientChatData>>(serviceUrl, domainFactory, true) {
    private val chatMemberRepository = domainFactory.chatMemberRepository
    private val chatRepository = domainFactory.chatAppManager.chatRepository

    data class Param(val queryParam: BrowseQueryParams)

    override fun executeInternal(account: AccountEntity, params: Param): BrowseResult<TransientChatData> {
        /**
         * A blank or whitespace-only query gives an empty page with hasNext false, so no request
         * is sent.
         */
        if (params.queryParam.argumentQuery.isBlank()) {
            return BrowseResult(emptyList(), false, 0)
        }

        val api = createChat(account)
        val sort = "create_time desc"
        // query 요소임
        val queryFilter = listOf("content like ${params.queryParam.argumentQuery}",
            "status ne 0",
            "content options i")

        /**
         * A non-null argumentId limits the search to that room. When it is null, the global search
         * endpoint is used with the same paging, filters and sort.
         */
        val chatRoomId = params.queryParam.argumentId
        val response = if (chatRoomId != null) {
            api.searchChatInRoom(chatRoomId, params.queryParam.range.nextPosition, params.queryParam.limit, queryFilter, sort).execute()
        } else {
            api.searchChat(params.queryParam.range.nextPosition, params.queryParam.limit, queryFilter, sort).execute()
        }

        if (response.isSuccessful) {
            // A successful status with no body is still treated as a network issue, carrying the
            // HTTP code and message.
            val body = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
            val result = body.responseData ?: throw throwNetworkIssue(response)

            // a missing total count is treated as no results
            if (result.totalCount == null || result.totalCount == 0) {
                return BrowseResult(emptyList(), false, 0)
            }

            // map from dto to domain.

            if (result.searchResult.isNullOrEmpty()) {
                return BrowseResult(emptyList(), false, 0)
            }

            // A hit whose chatRoomId is not found in the local repository is dropped, so the page
            // can hold fewer items than the server returned.
            val searchResult = result.searchResult.mapNotNull { remote ->
                val roomEntity = chatRepository.getChatRoom(remote.chatRoomId) ?: return@mapNotNull null

                remote.toRemote(chatMemberRepository, roomEntity)
            }

            // hasNext compares the server's raw hit count, before any hits are dropped, with
            // limit. For example, with limit 20 and 20 hits of which 3 rooms are unknown, the page
            // holds 17 items and hasNext is still true.
            val hasNext = result.searchResult.size == params.queryParam.limit
            return BrowseResult(searchResult, hasNext, 0)

        } else {
            throwError(response)
        }
    }
}
