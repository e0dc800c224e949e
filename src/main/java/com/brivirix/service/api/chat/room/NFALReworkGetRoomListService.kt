/*
 * Fetches one page of chat rooms using the skip, limit, filter and sort from GetChatQueryParam.
 * Each server record is converted into a ChatRemoteRoom bound to the primary email. Missing
 * response data is an error here, not an empty list, and a failed status goes to throwError.
 */
package com.brivirix.service.api.chat.room

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.ChatRemoteRoom
import com.brivirix.hd3.domain.model.chat.GetChatQueryParam
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.remap.toRemote

class NFALReworkGetRoomListService(
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALReworkGetRoomListService.Param, List<ChatRemoteRoom>>(serviceUrl, domainFactory, true) {

    data class Param(
        /**
         * The parameter of GET Chat rooms.
         */
        val queryParam: GetChatQueryParam,
        /**
         * Passed to the rooms request as its initial flag.
         */
        val initial: Boolean
    )

    override fun executeInternal(account: AccountEntity, params: Param): List<ChatRemoteRoom> {
        val serviceChat = createChat(account)

        /**
         * The sort query string is built by the target field from the requested sort value.
         */
        val sort = params.queryParam.targetField.sortQuery(params.queryParam.sort)

        /**
         * A single filter becomes a one-element list; with no filter the request gets null rather
         * than an empty list.
         */
        val filter = params.queryParam.filter?.let { listOf(it) }
        /**
         * The email is checked before the request, so a missing primary email throws without any
         * network call being made.
         */
        val email = domainFactory.nfalManager.workspaceRepository.getPrimaryEmail()
            ?: throw NPDebug.shouldNotBeHere()

        val response = serviceChat.getRooms(
            params.queryParam.skip,
            params.queryParam.limit,
            filter,
            sort,
            params.initial).execute()

        if (response.isSuccessful) {
            val result = response.body() ?: throw NFALException(NFALErrorCode.ErrorNetworkIssue, response.toString(),
                    NxHttpResponseException(response.code(), response.message()))

            val remoteList = result.responseData ?: throw throwNetworkIssue(response)

            return remoteList.map { it.toRemote(email) }
        } else {
            throwError(response)
        }
    }
}
