/*
 * Asks the remote chat service to delete one comment and reports the outcome as a Boolean. The
 * room id, parent id and comment id from Param are passed in that order. A successful response
 * returns the server's own result flag, and other failures throw.
 */
package com.brivirix.service.api.chat.comment

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError

class NFALReworkDeleteCommentService(
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALReworkDeleteCommentService.Param, Boolean>(
    serviceUrl,
    domainFactory,
    true
) {
    override fun executeInternal(account: AccountEntity, params: Param): Boolean {
        val service = createChat(account)

        val response = service.deleteComment(
            params.chatRoomId,
            params.parentId,
            params.commentId
        ).execute()

        return if (response.isSuccessful) {
            val body = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )

            // A body with no responseData yields false rather than an exception, unlike a missing
            // body.
            val result = body.responseData ?: return false
            result.result

        } else {
            // Unsuccessful statuses go to throwError and are not read as a false result.
            response.throwError()
        }
    }

    /**
     * All three identifiers are sent to the service unchanged.
     */
    data class Param(val chatRoomId: Long, val parentId: String, val commentId: String)
}
