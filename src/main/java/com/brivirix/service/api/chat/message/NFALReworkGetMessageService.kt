/*
 * Fetches a single chat message by room id and message id through the chat service built for the
 * account, then converts the payload into a ChatRemoteMessage tagged with the room id and the
 * workspace's primary email. A missing body, a missing responseData or a non-success status each
 * end in an exception, never a null result.
 */
package com.brivirix.service.api.chat.message

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.ChatRemoteMessage
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.remap.toRemoteMessage

class NFALReworkGetMessageService(
    serviceUrl: String, domainFactory: DomainFactory
) : NFALBaseService<NFALReworkGetMessageService.Param, ChatRemoteMessage>(serviceUrl, domainFactory, true) {

    override fun executeInternal(
        account: AccountEntity,
        params: Param
    ): ChatRemoteMessage {
        // Read before the request and passed to the conversion as is, even when null.
        val primaryEmail = domainFactory.nfalManager.workspaceRepository.primaryEmail
        val service = createChat(account)
        // execute() is synchronous, so executeInternal blocks its calling thread until the server
        // answers.
        val response = service.chatMessage(params.roomId, params.messageId).execute()
        if (response.isSuccessful) {
            // A success status with no body is reported as a network issue that carries the HTTP
            // code and message.
            val base = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )

            // A body whose responseData is null also fails, with whatever throwNetworkIssue builds
            // for this response.
            val data =  base.responseData
                    ?: throw throwNetworkIssue(response)

            return data.toRemoteMessage(params.roomId, primaryEmail)
        }

        throw response.throwError()
    }

    data class Param(val roomId: Long, val messageId: String)
}
