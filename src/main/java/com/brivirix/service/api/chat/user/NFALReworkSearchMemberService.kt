/*
 * Searches chat members by a query string and maps each hit to a ChatRemoteMember of type Member,
 * labelled by emailName from the display name and email. A successful reply with no body or no
 * responseData raises an error, and a failed status goes to throwError.
 */
package com.brivirix.service.api.chat.user

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.extension.emailName
import com.brivirix.hd3.domain.model.chat.ChatMemberType
import com.brivirix.hd3.domain.model.chat.ChatRemoteMember
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.ReworkChatSearchMemberRequest

class NFALReworkSearchMemberService(serviceUrl: String, domainFactory: DomainFactory) :
    NFALBaseService<String, List<ChatRemoteMember>>(
        serviceUrl,
        domainFactory
    ) {

    override fun executeInternal(account: AccountEntity, params: String): List<ChatRemoteMember> {
        val service = createChat(account)
        val request = ReworkChatSearchMemberRequest(params)
        // execute() runs the call synchronously, so executeInternal blocks the calling thread
        // until the server answers.
        val response = service.searchMember(request).execute()

        if (response.isSuccessful) {
            // A 2xx reply with an empty body counts as a network issue, and the attached
            // NxHttpResponseException keeps the HTTP code and message.
            val responseData = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(
                    response.code(),
                    response.message()
                )
            )

            val result = responseData.responseData ?: throw throwNetworkIssue(response)

            // Every returned entry becomes a plain Member in the same order, and an empty result
            // list gives an empty list rather than an error.
            return result.map {
                ChatRemoteMember(
                    emailName(it.displayName, it.email),
                    it.email,
                    it.avatarUrl,
                    ChatMemberType.Member
                )
            }
        } else {
            // Any non-2xx status ends here, and throwError cannot return normally because this
            // branch gives no list.
            response.throwError()
        }
    }

    data class Param(val roomId: Long, val messageId: String?)
}
