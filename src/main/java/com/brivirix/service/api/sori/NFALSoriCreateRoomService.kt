/*
 * Asks the chat backend to create a room for a ChatRemoteRoom, sending its id, title, member
 * emails and first message, with the account's email as creator. The call is synchronous, and
 * success is judged from the text of the reply.
 */
package com.brivirix.service.api.sori

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.ChatRemoteRoom
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.SoriCreateRoomRequest

class NFALSoriCreateRoomService(serviceUrl: String, domainFactory: DomainFactory) : NFALBaseService<ChatRemoteRoom, Boolean>(serviceUrl, domainFactory)  {
    override fun executeInternal(account: AccountEntity, params: ChatRemoteRoom): Boolean {
        val roomId = params.primaryId
        val subject = params.title
        val email = account.emailAddress!!
        // Keeps only the first element of each member pair; a null member list stays null in the
        // request.
        val members = params.memberEmails?.map {
            it.first // email
        }
        val firstMessage = params.firstMessage
        val secret = "YOUR_SORI_SECRET"
        val request = SoriCreateRoomRequest(roomId, subject, email, members, firstMessage, secret)
        val service = createService(account)
        val response = service.soriCreateRoom(request).execute()
        if (response.isSuccessful) {
            // A successful HTTP status with no body is reported as a network issue carrying the
            // status code and message.
            val createRoomResponse = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
            if (createRoomResponse.isReworkSuccessful) {
                // Returns true only when the result text contains "created"; a missing payload
                // gives false rather than an error.
                val result = createRoomResponse.responseData ?: return false
                return result.result.contains("created")
            }
        }
        // Reached on a failed HTTP status or when isReworkSuccessful is false; throwError cannot
        // return normally, since nothing follows it in a function that must return a Boolean.
        throwError(response)
    }
}
