/*
 * Fetches a transient message for a room, then builds TransientChatData from it using the locally
 * stored chat room and the member repository. Both repositories are taken from the factory once,
 * when the service is built, and are reused on every call. Unlike the plain message fetches, this
 * flow needs a primary email and a locally known chat room, and it fails before or after the
 * request if either is missing.
 */
package com.brivirix.service.api.chat.message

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

class NFALReworkGetTransientMessageService(
    serviceUrl: String, domainFactory: DomainFactory
) : NFALBaseService<NFALReworkGetTransientMessageService.Param, TransientChatData>(serviceUrl, domainFactory, true) {

    /**
     * Both lookups happen in the constructor, so the factory must already provide these
     * repositories when the service is created.
     */
    private val chatRepository = domainFactory.chatAppManager.chatRepository
    private val chatMemberRepository = domainFactory.chatMemberRepository

    override fun executeInternal(
        account: AccountEntity,
        params: Param
    ): TransientChatData {
        // A null primary email stops the call before any request is sent.
        val primaryEmail = domainFactory.nfalManager.workspaceRepository.primaryEmail
            ?: throw NPDebug.shouldNotBeHere()
        val service = createChat(account)
        val response = service.transientMessage(params.roomId, params.messageId).execute()
        if (response.isSuccessful) {
            val base = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )

            val data =  base.responseData
                    ?: throw throwNetworkIssue(response)

            // The room is looked up by the chatRoomId in the payload, not by params.roomId. If
            // that room is not stored locally, the call fails even though the network request
            // succeeded.
            val chatRoom = chatRepository.getChatRoom(data.chatRoomId) ?: throw NPDebug.shouldNotBeHere()
            return data.toRemote(chatMemberRepository, chatRoom, primaryEmail)
        }

        throw response.throwError()
    }

    /**
     * The roomId selects the request path. The stored room is resolved from the response instead.
     */
    data class Param(val roomId: Long, val messageId: String)
}
