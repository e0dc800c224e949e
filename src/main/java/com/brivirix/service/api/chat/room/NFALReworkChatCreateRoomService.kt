/*
 * Creates a chat room on the server from a ChatRemoteRoom and returns a new ChatRemoteRoom that
 * joins the server's reply with the caller's input. It first requires a workspace id from the
 * stored token. It then maps the title, description, members, type and access role into a
 * ReworkChatCreateRoomRequest, calls createRoom synchronously and builds the result.
 */
package com.brivirix.service.api.chat.room

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.ChatFindMemberStatus
import com.brivirix.hd3.domain.model.chat.ChatMemberStatus
import com.brivirix.hd3.domain.model.chat.ChatRemoteRoom
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.ReworkChatCreateRoomRequest
import com.brivirix.service.model.ReworkChatInviteOrLeaveMember

class NFALReworkChatCreateRoomService(serviceUrl: String, domainFactory: DomainFactory):
    NFALBaseService<ChatRemoteRoom, ChatRemoteRoom>(serviceUrl, domainFactory, true) {
    override fun executeInternal(account: AccountEntity, params: ChatRemoteRoom): ChatRemoteRoom {
        // The workspace id comes from the current token and is converted to Int. A missing token
        // or id is treated as an impossible state through NPDebug.shouldNotBeHere.
        val workspaceId = domainFactory.nfalManager.workspaceRepository.nfalToken?.workspaceId?.toInt()
            ?: throw NPDebug.shouldNotBeHere()

        // A null description is sent as an empty string, and null memberEmails as an empty member
        // list.
        val newParams = ReworkChatCreateRoomRequest(
            displayName = params.title,
            description = params.description ?: "",
            primaryId = params.primaryId,
            members = params.memberEmails?.map {
                // Each member pair holds an email and a find status. The email is lowercased, and
                // only a Pending find status maps to the Pending member status value; any other
                // status sends null.
                ReworkChatInviteOrLeaveMember(
                    email = it.first.lowercase(),
                    status = if (it.second == ChatFindMemberStatus.Pending) ChatMemberStatus.Pending.value else null
                )
            } ?: emptyList(),
            type = params.roomType.value,
            accessRole = params.accessRole.value,
        )
        val response = createChat(account).createRoom(newParams).execute()
        if (response.isSuccessful) {
            val body = response.body()
                ?: throw NFALException(
                    NFALErrorCode.ErrorNetworkIssue,
                    response.toString(),
                    NxHttpResponseException(response.code(), response.message())
                )
            val result = body.responseData  ?: throw throwNetworkIssue(response)
            // Only isCreated, primaryId and chatRoomId come from the server. roomType, accessRole
            // and description are copied from the input, and the title and members are not passed.
            return ChatRemoteRoom(
                isCreated = result.isCreated,
                primaryId = result.primaryId,
                workspaceId = workspaceId,
                chatRoomId = result.chatRoomId,
                roomType = params.roomType,
                accessRole = params.accessRole,
                description = params.description
            )
        } else {
            // Failed statuses are handed to throwError, which must throw, since every other path
            // returns a room.
            throwError(response)
        }
    }
}
