/*
 * Looks up a chat room by its primary id and maps the server record into a ChatRemoteRoom tied to
 * the workspace's primary email. An empty body throws and a failed status goes to throwError. A
 * body without response data yields null instead of an error.
 */
package com.brivirix.service.api.chat.room

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.ChatPrimaryRoomId
import com.brivirix.hd3.domain.model.chat.ChatRemoteRoom
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.remap.toRemote

class NFALReworkFindRoomService(
    serviceUrl: String,
    domainFactory: DomainFactory
): NFALBaseService<ChatPrimaryRoomId, ChatRemoteRoom?>(serviceUrl, domainFactory, true) {

    override fun executeInternal(account: AccountEntity, params: ChatPrimaryRoomId): ChatRemoteRoom? {
        val chatApi = createChat(account)

        val response = chatApi.findRoomByPrimaryId(params.primaryId).execute()
        // The email is read after the request has already run, so a missing primary email throws
        // even when the call itself succeeded.
        val email = domainFactory.nfalManager.workspaceRepository.getPrimaryEmail()
            ?: throw NPDebug.shouldNotBeHere()
        if (response.isSuccessful) {
            val body = response.body() ?: throw NFALException(NFALErrorCode.ErrorNetworkIssue, response.toString(),
                NxHttpResponseException(response.code(), response.message()))

            val remoteRoom = body.responseData ?: return null

            return remoteRoom.toRemote(email)
        } else {
            throwError(response)
        }
    }
}
