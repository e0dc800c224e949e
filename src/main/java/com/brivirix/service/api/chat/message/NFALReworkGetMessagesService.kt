/*
 * Loads a list of messages for one room and maps each one to a ChatRemoteMessage tagged with the
 * room id and the primary email. The query parameters supply the limit and filter and, through
 * their target field, the sort string. The request runs synchronously and fails the same way as
 * the single-message fetch: a missing body, a null responseData or a non-success status each
 * throw.
 */
package com.brivirix.service.api.chat.message

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.ChatRemoteMessage
import com.brivirix.hd3.domain.model.chat.GetChatQueryParam
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.remap.toRemoteMessage

class NFALReworkGetMessagesService(
    serviceUrl: String, domainFactory: DomainFactory
) : NFALBaseService<NFALReworkGetMessagesService.Param, List<ChatRemoteMessage>>(serviceUrl, domainFactory, true) {

    override fun executeInternal(
        account: AccountEntity,
        params: Param
    ): List<ChatRemoteMessage> {
        val primaryEmail = domainFactory.nfalManager.workspaceRepository.primaryEmail
        val service = createChat(account)
        // The target field turns the sort value into the query string, so two fields given the
        // same sort value can produce different strings.
        val sort = params.params.targetField.sortQuery(params.params.sort)
        // The second argument is always 0, and nothing in Param can change it.
        val response = service.chatMessages(params.roomId, 0, params.params.limit, params.params.filter, sort).execute()
        if (response.isSuccessful) {
            val base = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )

            val data =  base.responseData
                    ?: throw throwNetworkIssue(response)

            // Keeps the server's order, and an empty list from the server comes back as an empty
            // list.
            return data.map { message ->
                message.toRemoteMessage(params.roomId, primaryEmail)
            }
        }

        // Non-success statuses are turned into an exception by response.throwError.
        throw response.throwError()
    }

    data class Param(val roomId: Long, val params: GetChatQueryParam)
}
