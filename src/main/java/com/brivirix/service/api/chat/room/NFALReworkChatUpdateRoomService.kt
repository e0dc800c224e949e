/*
 * Sends a new title, description and type for an existing chat room and returns the server's
 * updated flag. The Param values are packed into a ReworkChatUpdateRoomRequest and sent with the
 * room id through the chat API from createChat. On a success status, an empty body or a missing
 * isUpdated throws; a failed status goes to throwError.
 */
package com.brivirix.service.api.chat.room

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.ChatRoomType
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.ReworkChatUpdateRoomRequest

@Deprecated("API Deprecated - Use NFALReworkUpdateRoomService")
class NFALReworkChatUpdateRoomService(
        serviceUrl: String,
        domainFactory: DomainFactory
) : NFALBaseService<NFALReworkChatUpdateRoomService.Param, Boolean>(serviceUrl, domainFactory, true) {

    data class Param(
            /**
             * The id of the chat room.
             */
            val chatRoomId: Long,
            /**
             * The title of the chat room.
             */
            val title: String,
            /**
             * The description of the chat room.
             */
            val description: String,
            /**
             * The type of the chat room.
             */
            val type: ChatRoomType
    )

    override fun executeInternal(account: AccountEntity, params: Param): Boolean {

        /**
         * The arguments are positional, in title, description, type order, and the room type is
         * sent as its value field rather than as the enum itself.
         */
        val request = ReworkChatUpdateRoomRequest(
                params.title,
                params.description,
                params.type.value
        )

        val service = createChat(account)

        val response = service.updateRoom(params.chatRoomId, request).execute()

        if (response.isSuccessful) {
            val result = response.body() ?: throw NFALException(NFALErrorCode.ErrorNetworkIssue, response.toString(),
                NxHttpResponseException(response.code(), response.message()))

            return result.responseData?.isUpdated ?: throw throwNetworkIssue(response)
        } else {
            // This block-bodied method has no return on this path, so it compiles only because
            // throwError never returns normally.
            throwError(response)
        }
    }
}
