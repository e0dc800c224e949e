/*
 * Fetches one page of chat items that have comments, newest comment first, and converts them into
 * TransientChatData. Before any request it requires the primary workspace email, which the
 * per-item mapping needs alongside the member repository and the locally resolved chat room.
 * Paging follows the caller's position and limit. Errors surface as exceptions rather than as an
 * empty page.
 */
package com.brivirix.service.api.chat.comment

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.TransientChatData
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.remap.toRemote
import com.lansavik.foundation.model.browse.BrowseQueryParams
import com.lansavik.foundation.model.browse.BrowseResult

class NFALReworkBrowseCommentsService (
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALReworkBrowseCommentsService.Param, BrowseResult<TransientChatData>>(
    serviceUrl,
    domainFactory,
    true
) {
    private val chatMemberRepository = domainFactory.chatMemberRepository
    private val chatRepository = domainFactory.chatAppManager.chatRepository

    override fun executeInternal(
        account: AccountEntity,
        params: Param
    ): BrowseResult<TransientChatData> {
        val service = createChat(account)

        val roots = ArrayList<TransientChatData>()
        val sort = "latest_comment_create_time desc"
        // The email is read before the network call, so when it is missing the call stops with no
        // request sent.
        val workspaceEmail = domainFactory.nfalManager.workspaceRepository.primaryEmail ?: throw NPDebug.shouldNotBeHere()

        // Both filters are sent together, so results must have a comment count above 0 and a
        // status other than 0.
        val filters = listOf("comment_count gt 0", "status ne 0")
        val response = service.commentBrowse(
            params.queryParam.range.nextPosition,
            params.queryParam.limit,
            filters,
            sort
        ).execute()

        val hasNext = if (response.isSuccessful) {
            // A body-less success counts as a network issue and carries the response code and
            // message.
            val body = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )

            val messages = body.responseData ?: throw throwNetworkIssue(response)

            for (message in messages) {
                // Comments in chat rooms that aren't known locally are skipped
                val chatRoom = chatRepository.getChatRoom(message.chatRoomId) ?: continue
                val item = message.toRemote(chatMemberRepository, chatRoom, workspaceEmail)
                roots.add(item)
            }
            // A full page means more may follow. For example, a limit of 10 and 10 returned
            // messages gives true even if some were skipped, while 7 returned gives false.
            messages.size == params.queryParam.limit
        } else {
            response.throwError()
        }

        // roots may be shorter than the server's page because of rooms skipped above.
        return BrowseResult(roots, hasNext, 0)
    }

    /**
     * Only range.nextPosition and limit are read.
     */
    data class Param(val queryParam: BrowseQueryParams)
}
