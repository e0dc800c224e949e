/*
 * Fetches one page of chat mentions from the remote chat service and turns each into
 * TransientChatData for a browse list. executeInternal sends the caller's page position and limit,
 * together with a fixed status filter and a newest-first sort on mention time. It then matches
 * each returned mention to a chat room known locally before mapping it with the member repository.
 * A missing body, missing response data or unsuccessful status ends in an error path instead of a
 * result.
 */
package com.brivirix.service.api.chat.activity

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.TransientChatData
import com.brivirix.hd3.domain.repository.ChatAppRepository
import com.brivirix.hd3.domain.repository.ChatMemberRepository
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.remap.toRemote
import com.lansavik.foundation.model.browse.BrowseQueryParams
import com.lansavik.foundation.model.browse.BrowseResult

class NFALReworkBrowseMentionsService(
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALReworkBrowseMentionsService.Param, BrowseResult<TransientChatData>>(
    serviceUrl,
    domainFactory,
    true
) {
    private val chatMemberRepository: ChatMemberRepository = domainFactory.chatMemberRepository
    /**
     * Local chat room lookup, and a mention is kept only if its room resolves here.
     */
    private val chatRepository: ChatAppRepository = domainFactory.chatAppManager.chatRepository

    override fun executeInternal(
        account: AccountEntity,
        params: Param
    ): BrowseResult<TransientChatData> {
        val service = createChat(account)

        val roots = ArrayList<TransientChatData>()
        val sort = "latest_mention_create_time desc"
        val filters = listOf("status ne 0")
        // Only the position and limit vary between calls, while the filter and sort strings are
        // the same on every page.
        val response = service.browseMentions(
            params.queryParam.range.nextPosition,
            params.queryParam.limit,
            filters,
            sort
        ).execute()
        val hasNext = if (response.isSuccessful) {
            // A successful status with no body is still treated as a network issue, and the HTTP
            // code and message are kept in the cause.
            val body = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
            val mentions = body.responseData ?: throw throwNetworkIssue(response)
            for (mention in mentions) {
                // Mentions in chat rooms that aren't known locally are skipped
                val chatRoom = chatRepository.getChatRoom(mention.chatRoomId) ?: continue
                val item = mention.toRemote(chatMemberRepository, chatRoom)
                roots.add(item)
            }
            // The raw server count is compared with the limit, not roots.size. With a limit of 20
            // and 20 mentions, 3 of them in unknown rooms, roots holds 17 but hasNext is true. A
            // shorter page ends paging.
            mentions.size == params.queryParam.limit
        } else {
            // Unsuccessful responses are handed to throwError instead of being parsed.
            response.throwError()
        }
        return BrowseResult(roots, hasNext, 0)
    }

    /**
     * Only range.nextPosition and limit are read from these query params.
     */
    data class Param(val queryParam: BrowseQueryParams)
}
