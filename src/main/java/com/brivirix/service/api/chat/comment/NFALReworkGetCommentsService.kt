/*
 * Fetches comments under a parent object in a chat room and turns them into ChatRemoteComment
 * values. executeInternal builds the account's chat service, sends one blocking request, and maps
 * each returned item using the room id and the workspace's primary e-mail. A failed status goes to
 * throwError, and a success without a body or data is raised as a network issue.
 */
package com.brivirix.service.api.chat.comment

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.ChatRemoteComment
import com.brivirix.hd3.domain.model.chat.GetChatQueryParam
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.remap.toRemoteComment

class NFALReworkGetCommentsService(
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALReworkGetCommentsService.Param, List<ChatRemoteComment>>(
    serviceUrl,
    domainFactory,
    true
) {
    data class Param(val roomId: Long, val parentId: String, val params: GetChatQueryParam)

    override fun executeInternal(account: AccountEntity, params: Param): List<ChatRemoteComment> {
        /**
         * With no primary e-mail, the call fails before any request is sent.
         */
        val workspaceEmail = domainFactory.nfalManager.workspaceRepository.primaryEmail ?: throw NPDebug.shouldNotBeHere()
        val service = createChat(account)
        val sort = params.params.targetField.sortQuery(params.params.sort)
        /**
         * skip is always 0 here, so only the first page is requested, sized by the caller's limit.
         */
        val response = service.chatComments(
            chatRoomId = params.roomId,
            objectId = params.parentId,
            skip = 0,
            limit = params.params.limit,
            filter = params.params.filter,
            sort = sort
        ).execute()
        if (response.isSuccessful) {
            val body = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
            // An empty responseData list gives an empty result, while a null one is raised as an
            // error.
            return body.responseData?.map {
                it.toRemoteComment(params.roomId, workspaceEmail)
            } ?: throw throwNetworkIssue(response)
        } else {
            throwError(response)
        }
    }
}
