/*
 * Removes a list of emails from a chat room. Each email is lowercased and sent with a null status
 * in one leaveMember request. The method returns true when a body with responseData comes back.
 */
package com.brivirix.service.api.chat.room

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.ReworkChatInviteOrLeaveMember
import com.brivirix.service.model.ReworkChatMemberRequest

class NFALReworkLeaveMemberService(
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALReworkLeaveMemberService.Param, Boolean>(serviceUrl, domainFactory, true) {

    override fun executeInternal(account: AccountEntity, params: Param): Boolean {
        val service = createChat(account)
        val request = ReworkChatMemberRequest(params.members.map {
            // Leaving carries no status, so every entry gets null. An empty members list still
            // sends a request with no entries.
            ReworkChatInviteOrLeaveMember(
                email = it.lowercase(),
                status = null
            )
        })

        val response = service.leaveMember(params.roomId, request).execute()
        if (response.isSuccessful) {
            val body = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
            // responseData is only checked for null, and every failure surfaces as an exception,
            // so false is never returned.
            body.responseData ?: throw throwNetworkIssue(response)
            return true
        } else {
            throwError(response)
        }
    }

    /**
     * Emails may arrive in any case, since each is lowercased before sending.
     */
    data class Param(
        val roomId: Long,
        val members: List<String>
    )
}
