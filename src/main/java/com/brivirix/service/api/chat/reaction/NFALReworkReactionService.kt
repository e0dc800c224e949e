/*
 * Sets or updates a reaction on a chat item and returns true when the server accepts it. The
 * reaction type's value and the optional reaction data are wrapped in a request body and sent for
 * the given room, parent type and parent id. A missing body or missing response data becomes a
 * network-issue error, and an unsuccessful status goes to throwError.
 */
package com.brivirix.service.api.chat.reaction

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.ChatItemParentType
import com.brivirix.hd3.domain.model.chat.ChatReactionType
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.ReworkChatUpdateReactionRequest

class NFALReworkReactionService(
    serviceUrl: String,
    domainFactory: DomainFactory) :

    NFALBaseService<NFALReworkReactionService.Param, Boolean>(serviceUrl, domainFactory, true) {

    override fun executeInternal(account: AccountEntity, params: Param) : Boolean {
        val service = createChat(account)
        val body = ReworkChatUpdateReactionRequest(params.reactionType.value, params.reactionData)
        val response = service.updateReaction(params.chatRoomId, params.parentType.value, params.parentId, body).execute()
        if (response.isSuccessful) {
            val apiResponse = response.body() ?: throw NFALException(NFALErrorCode.ErrorNetworkIssue, response.toString(),
                NxHttpResponseException(response.code(), response.message()))
            // Only the presence of response data is checked, and its content is never read, so any
            // non-null payload yields true.
            apiResponse.responseData ?: throw throwNetworkIssue(response)
            return true
        }

        // executeInternal must return a Boolean, so throwError has to end by throwing rather than
        // returning.
        throwError(response)
    }

    data class Param(
        val chatRoomId: Long,
        val parentType: ChatItemParentType,
        val parentId: String,
        val reactionType: ChatReactionType,
        val reactionData: String?
    )
}
