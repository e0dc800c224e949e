/*
 * Asks the chat server to remove the account from the room with the given id and returns the
 * server's boolean result. A successful status with no body or no payload raises a network-issue
 * error, and non-success statuses are handed to throwError.
 */
package com.brivirix.service.api.chat.user

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError

class NFALReworkLeaveMemberToRoomService(serviceUrl: String, domainFactory: DomainFactory) :
    NFALBaseService<NFALReworkLeaveMemberToRoomService.Param, Boolean>(serviceUrl, domainFactory) {

    data class Param(val roomId: Long)

    override fun executeInternal(account: AccountEntity, params: Param): Boolean {
        val api = createChat(account)
        val response = api.leaveMemberToRoom(params.roomId).execute()

        if (response.isSuccessful) {
            val body = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
            // A missing payload throws instead of being read as false, so the returned flag always
            // comes from the server's reply.
            val result = body.responseData ?: throw throwNetworkIssue(response)
            return result.result

        } else {
            // Every non-success status reaches this call. It must throw, because the method
            // returns nothing after it.
            throwError(response)
        }
    }
}
