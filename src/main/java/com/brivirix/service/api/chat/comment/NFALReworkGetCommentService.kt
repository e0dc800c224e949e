/*
 * Fetches one chat comment from the server and converts it into a ChatRemoteComment.
 * executeInternal first reads the workspace's primary email. It then calls the chat API's
 * chatComment with the room, parent and comment ids and maps the response data with
 * toRemoteComment. Failed statuses go to throwError, and a null body or null responseData raises a
 * network-issue error.
 */
package com.brivirix.service.api.chat.comment

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.ChatRemoteComment
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.remap.toRemoteComment

class NFALReworkGetCommentService(serviceUrl: String, domainFactory: DomainFactory)
    : NFALBaseService<NFALReworkGetCommentService.Param, ChatRemoteComment>(serviceUrl, domainFactory, true) {

    override fun executeInternal(account: AccountEntity, params: Param): ChatRemoteComment {
        // The primary email is read before any request, so a workspace without one fails through
        // NPDebug.shouldNotBeHere without touching the network.
        val primaryEmail = domainFactory.nfalManager.workspaceRepository.primaryEmail ?: throw NPDebug.shouldNotBeHere()

        val api = createChat(account)

        val response = api.chatComment(params.roomId, params.parentId, params.commentId).execute()
        return if (response.isSuccessful) {
            val body = response.body() ?: throw NFALException(NFALErrorCode.ErrorNetworkIssue, response.toString(), NxHttpResponseException(response.code(), response.message()))
            val result = body.responseData ?: throw throwNetworkIssue(response)
            // The room id passed to the mapping comes from params, not from the response, together
            // with the primary email read above.
            result.toRemoteComment(params.roomId, primaryEmail)
        } else {
            throwError(response)
        }
    }

    /**
     * The three ids together locate the comment, in the same order the edit service's Param uses.
     */
    data class Param(
        val roomId: Long,
        val parentId: String,
        val commentId: String
    )
}
