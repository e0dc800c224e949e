/*
 * Fetches the members of one chat room by its numeric id and builds an AssignChatMember from them.
 * The response entries are used three ways: all are mapped to remote members, the current user's
 * last-read id is taken from them, and the other active members' read positions are listed. The
 * workspace's primary email stands for the current user in the last two steps.
 */
package com.brivirix.service.api.chat.room

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.AssignChatMember
import com.brivirix.hd3.domain.model.chat.ChatMemberLastMessageIdOfRoom
import com.brivirix.hd3.domain.model.chat.ChatMemberStatus
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.remap.lastReadMessageId
import com.brivirix.service.remap.toRemoteMember

class NFALReworkGetRoomMemberService(
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<Long, AssignChatMember>(serviceUrl, domainFactory, true) {

    override fun executeInternal(account: AccountEntity, params: Long): AssignChatMember {
        val service = createChat(account)
        val response = service.getRoomMembers(params).execute()
        // The email is read after the request has run, so a missing primary email throws even when
        // the call succeeded.
        val workspaceEmail = domainFactory.nfalManager.workspaceRepository.getPrimaryEmail()
            ?: throw NPDebug.shouldNotBeHere()

        if (response.isSuccessful) {
            val body = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
            // A null responseData is treated as a network issue and never as an empty member list.
            val responses = body.responseData ?: throw throwNetworkIssue(response)
            val remoteMembers = responses.map { it.toRemoteMember() }
            val lastReadMessageId = responses.lastReadMessageId(workspaceEmail)
            // Active members other than the current user, with the last message each has read
            val memberLastMessageIds = responses
                .filter {
                    // The match is exact, so an entry is excluded only if its email equals the
                    // workspace email character for character.
                    it.status == ChatMemberStatus.Active.value && it.email != workspaceEmail
                }.map {
                    // A member without a lastMessageId is kept with an empty string. For example,
                    // two other active members, one with no id, yield two entries, one of them
                    // empty.
                    ChatMemberLastMessageIdOfRoom(it.email, it.lastMessageId.orEmpty())
                }
            return AssignChatMember(remoteMembers, lastReadMessageId, memberLastMessageIds)
        } else {
            throwError(response)
        }
    }
}
