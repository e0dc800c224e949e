/*
 * Asks the chat server which of the given emails belong to chat members and gives back one email
 * and status pair per entry in the reply. A successful reply with no body raises NFALException,
 * while a body with no payload yields an empty list. Non-success statuses go to throwError.
 */
package com.brivirix.service.api.chat.user

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.ChatFindMemberStatus
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.ReworkChatCheckMemberRequest

class NFALReworkChatExistUsersService(serviceUrl: String, domainFactory: DomainFactory) :
    NFALBaseService<NFALReworkChatExistUsersService.Param, List<Pair<String, ChatFindMemberStatus>>>(serviceUrl, domainFactory) {

    data class Param(val emails: List<String>)

    override fun executeInternal(account: AccountEntity, params: Param): List<Pair<String, ChatFindMemberStatus>> {
        val request = ReworkChatCheckMemberRequest(params.emails)
        val api = createChat(account)
        val response = api.memberCheck(request).execute()

        if (response.isSuccessful) {
            val body = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
            // Unlike the room services, a missing payload is not an error here, so the caller gets
            // an empty list.
            val result = body.responseData ?: return emptyList()

            // exists wins first. If exists is false, domainExists == true gives Pending, and false
            // or null gives No. For example, exists=false with domainExists=null maps to No.
            return result.map { re ->
                if (re.exists) {
                    Pair(re.email, ChatFindMemberStatus.Yes)
                } else if (re.domainExists == true) {
                    Pair(re.email, ChatFindMemberStatus.Pending)
                } else {
                    Pair(re.email, ChatFindMemberStatus.No)
                }
            }

        } else {
            throwError(response)
        }
    }
}
