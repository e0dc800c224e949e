/*
 * Fetches a room's member assignment by passing the account and room id straight to the given
 * service, without using the manager's own state.
 */
package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.model.chat.AssignChatMember
import com.brivirix.service.api.chat.room.NFALReworkGetRoomMemberService

internal suspend fun ReworkChatManagerImpl.requestAssignChatMember(
    service: NFALReworkGetRoomMemberService,
    account: AccountEntity,
    chatRoomId: Long
): AssignChatMember {

    return service.execute(account, chatRoomId)
}
