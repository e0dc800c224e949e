/*
 * Fetches a single chat room by its numeric id and maps the response data to a ChatRemoteRoom,
 * passing the primary workspace email so the mapping knows the current user. It follows the same
 * order as the member lookup: run the call, read the email, then require a body and responseData.
 */
package com.brivirix.service.api.chat.room

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.ChatRemoteRoom
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.remap.toRemote

class NFALReworkGetRoomService(
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<Long, ChatRemoteRoom?>(serviceUrl, domainFactory, true) {

    override fun executeInternal(account: AccountEntity, params: Long): ChatRemoteRoom? {
        val service = createChat(account)
        val response = service.getRoom(params).execute()
        val workspaceEmail = domainFactory.nfalManager.workspaceRepository.getPrimaryEmail()
            ?: throw NPDebug.shouldNotBeHere()

        if (response.isSuccessful) {
            // HTTP success alone is not enough: an empty body becomes ErrorNetworkIssue carrying
            // the status code and message.
            val body = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
            val responseData = body.responseData ?: throw throwNetworkIssue(response)
            // Whatever toRemote yields is returned unchanged, and the nullable result type lets it
            // be null.
            return responseData.toRemote(workspaceEmail)
        } else {
            throwError(response)
        }
    }
}
