/*
 * Converts a chat room on the server by sending a ReworkChatConvertRoomRequest to convertChatRoom
 * and returns the server's isConverted flag. The room is addressed by chatRoomId in the call,
 * while the new primary id and title travel in the request body.
 */
package com.brivirix.service.api.chat.room

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.ChatPrimaryRoomId
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.ReworkChatConvertRoomRequest

class NFALReworkChatConvertRoomService(serviceUrl: String, domainFactory: DomainFactory):
    NFALBaseService<NFALReworkChatConvertRoomService.Param, Boolean>(serviceUrl, domainFactory, true) {

    /**
     * Only the inner primaryId value of the ChatPrimaryRoomId wrapper is sent.
     */
    data class Param(val chatRoomId: Long, val title: String, val primaryId: ChatPrimaryRoomId)

    override fun executeInternal(account: AccountEntity, params: Param): Boolean {
        /**
         * The new primary room id is sent with the new display name.
         */
        val request = ReworkChatConvertRoomRequest(
            primaryId = params.primaryId.primaryId,
            displayName = params.title
        )

        val response = createChat(account).convertChatRoom(params.chatRoomId, request).execute()
        if (response.isSuccessful) {
            val body = response.body()
                ?: throw NFALException(
                    NFALErrorCode.ErrorNetworkIssue,
                    response.toString(),
                    NxHttpResponseException(response.code(), response.message())
                )
            // A missing responseData or isConverted throws instead of returning false.
            return body.responseData?.isConverted ?: throw throwNetworkIssue(response)
        } else {
            // Failed statuses are handed to throwError, which ends the call by throwing.
            throwError(response)
        }
    }
}
