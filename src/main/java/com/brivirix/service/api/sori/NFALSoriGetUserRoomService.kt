/*
 * Fetches the ids of the rooms returned for the account's email address and wraps them in
 * SoriUserRooms. One request, built from that address and the number 100, is run synchronously
 * through the service from createService.
 */
package com.brivirix.service.api.sori

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.model.chat.SoriUserRooms
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.SoriGetUserRoomsRequest

class NFALSoriGetUserRoomService(
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<Unit, SoriUserRooms>(serviceUrl, domainFactory) {
    override fun executeInternal(account: AccountEntity, params: Unit): SoriUserRooms {
        // The !! throws NullPointerException when the account has no email address, before any
        // request is made.
        val emailAddress = account.emailAddress!!
        val requestParam = SoriGetUserRoomsRequest(emailAddress, 100)

        val service = createService(account)
        val response = service.soriUserRoom(requestParam).execute()
        if (response.isSuccessful) {
            // A successful status with no body throws what throwNetworkIssue returns, and so does
            // a missing responseData.
            val body = response.body() ?: throw throwNetworkIssue(response)

            if (body.isReworkSuccessful) {
                val data = body.responseData ?: throw throwNetworkIssue(response)
                // A null rooms list gives an empty list instead of an error. For example, three
                // rooms yield their three ids in the same order.
                val rooms = data.rooms?.map {
                    it.id
                }?.toList() ?: emptyList()
                return SoriUserRooms(rooms)
            }
        }
        // This is reached on a non-success status or when isReworkSuccessful is false. throwError
        // cannot return here, since the method has no other exit.
        throwError(response)
    }

}
