/*
 * Deletes one chat message by room id and message id with a synchronous chat call and returns the
 * boolean result that the server sends back.
 */
package com.brivirix.service.api.chat.message

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError

class NFALReworkDeleteMessageService(serviceUrl: String, domainFactory: DomainFactory)
    : NFALBaseService<NFALReworkDeleteMessageService.Param, Boolean>(serviceUrl, domainFactory, true) {

    data class Param(val chatRoomId: Long, val chatMessageId: String)

    override fun executeInternal(account: AccountEntity, params: Param): Boolean {
        val service = createChat(account)
        val response = service.deleteMessage(params.chatRoomId, params.chatMessageId).execute()

        if (response.isSuccessful) {
            val body = response.body()
                    ?: throw NFALException(NFALErrorCode.ErrorNetworkIssue, response.toString(),
                            NxHttpResponseException(response.code(), response.message()))
            // A missing body throws, but a body without response data is read as an unsuccessful
            // delete and yields false.
            val result = body.responseData
                    ?: return false

            return result.result
        }
        /**
         * Reached only for non-2xx responses; throwError must never return normally, because this
         * block has no other return.
         */
        response.throwError()
    }
}
