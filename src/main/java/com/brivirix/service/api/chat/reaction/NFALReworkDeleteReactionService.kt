/*
 * Removes a reaction from a chat item through the chat service and returns the server's result
 * flag as a Boolean. A successful response with no body becomes a network-issue error, and any
 * unsuccessful response goes to throwError.
 */
package com.brivirix.service.api.chat.reaction

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.ChatItemParentType
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError

class NFALReworkDeleteReactionService(
    serviceUrl: String,
    domainFactory: DomainFactory) :

    NFALBaseService<NFALReworkDeleteReactionService.Param, Boolean>(serviceUrl, domainFactory, true) {

    override fun executeInternal(account: AccountEntity, params: Param) : Boolean {
        val service = createChat(account)
        val response = service.deleteReaction(params.chatRoomId, params.parentType.value, params.parentId).execute()
        if (response.isSuccessful) {
            val body = response.body() ?: throw NFALException(NFALErrorCode.ErrorNetworkIssue, response.toString(),
                NxHttpResponseException(response.code(), response.message()))
            // A body without response data counts as false rather than as an error, unlike the
            // reaction update path.
            val responseData = body.responseData ?: return false
            return responseData.result
        }

        throwError(response)
    }

    data class Param(
        val chatRoomId: Long,
        val parentType: ChatItemParentType,
        val parentId: String
    )
}
