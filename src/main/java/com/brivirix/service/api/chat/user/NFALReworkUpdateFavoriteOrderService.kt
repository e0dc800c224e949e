/*
 * Sends a new order for favorite chat rooms. The list of room ids goes unchanged into a
 * ReworkChatRoomUpdateFavoriteOrderRequest and is sent through updateFavoriteOrders, and the
 * server's isUpdated flag is returned.
 */
package com.brivirix.service.api.chat.user

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.ReworkChatRoomUpdateFavoriteOrderRequest

class NFALReworkUpdateFavoriteOrderService(serviceUrl: String, domainFactory: DomainFactory) :
    NFALBaseService<NFALReworkUpdateFavoriteOrderService.Param, Boolean>(
        serviceUrl,
        domainFactory
    ) {

    /**
     * chatRoomIds is passed on as given, so its order, any duplicates and an empty list all reach
     * the server unchecked.
     */
    data class Param(
        val chatRoomIds: List<Long>
    )

    override fun executeInternal(account: AccountEntity, params: Param): Boolean {
        val request = ReworkChatRoomUpdateFavoriteOrderRequest(
            params.chatRoomIds
        )
        val service = createChat(account)
        val response = service.updateFavoriteOrders(request).execute()

        if (response.isSuccessful) {
            // A Boolean is returned only when both the body and its responseData are present. A
            // missing body becomes an ErrorNetworkIssue NFALException, and missing responseData
            // goes through throwNetworkIssue.
            val responseData = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(
                    response.code(),
                    response.message()
                )
            )

            val result = responseData.responseData ?: throw throwNetworkIssue(response)

            return result.isUpdated
        } else {
            // Any non-2xx status ends here, and throwError cannot return normally because this
            // branch yields no Boolean.
            response.throwError()
        }
    }
}
