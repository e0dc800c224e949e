/*
 * Deletes a chat room on the server for the given account and returns the server's own deleted
 * flag. A successful status with an empty body throws. So does a body whose response data or
 * deleted flag is null; neither case becomes false. Any non-success status is handed to
 * throwError.
 */
package com.brivirix.service.api.chat.room

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError

class NFALReworkChatDeleteRoomService(
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALReworkChatDeleteRoomService.Param, Boolean>(serviceUrl, domainFactory, true) {

    data class Param(
        /**
         * The id of the chat room.
         */
        val chatRoomId: Long
    )

    override fun executeInternal(account: AccountEntity, params: Param): Boolean {
        val service = createChat(account)

        val response = service.deleteChatRoom(params.chatRoomId).execute()

        if (response.isSuccessful) {
            val result = response.body() ?: throw NFALException(NFALErrorCode.ErrorNetworkIssue, response.toString(),
                NxHttpResponseException(response.code(), response.message()))

            // The value is taken from the server's isDeleted field, so a successful call can still
            // return false.
            return result.responseData?.isDeleted ?: throw throwNetworkIssue(response)
        } else {
            throwError(response)
        }
    }
}
