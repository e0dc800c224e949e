/*
 * Invites people to a chat room. Each email and lookup-status pair in Param becomes one request
 * entry with the email lowercased. The whole list goes out in a single inviteMember call, and the
 * method returns true once a body with responseData comes back.
 */
package com.brivirix.service.api.chat.room

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.ChatFindMemberStatus
import com.brivirix.hd3.domain.model.chat.ChatMemberStatus
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.ReworkChatInviteOrLeaveMember
import com.brivirix.service.model.ReworkChatMemberRequest

class NFALReworkInviteMemberService(
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALReworkInviteMemberService.Param, Boolean>(serviceUrl, domainFactory, true) {

    override fun executeInternal(account: AccountEntity, params: Param): Boolean {
        val service = createChat(account)
        val request = ReworkChatMemberRequest(params.members.map {
            ReworkChatInviteOrLeaveMember(
                email = it.first.lowercase(),
                status = if (it.second == ChatFindMemberStatus.Yes) null else ChatMemberStatus.Pending.value
            )
        })

        val response = service.inviteMember(params.roomId, request).execute()
        if (response.isSuccessful) {
            val body = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
            // Only the presence of responseData is checked and its content is discarded, so the
            // method either returns true or throws.
            body.responseData ?: throw throwNetworkIssue(response)
            return true
        } else {
            throwError(response)
        }
    }

    /**
     * The status in each pair only decides whether that entry goes out as Pending.
     */
    data class Param(
        val roomId: Long,
        val members: List<Pair<String, ChatFindMemberStatus>>
    )
}
