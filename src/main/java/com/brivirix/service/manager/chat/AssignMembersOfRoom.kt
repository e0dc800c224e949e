/*
 * Stores a room's members from a remote member list. It first syncs every remote member for the
 * account, then keeps only those not in Leave status as room members. It then updates the room's
 * last-read message ids, and broadcasts member and message changes only when the assignment
 * reports a change.
 */
package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.model.chat.ChatMemberLastMessageIdOfRoom
import com.brivirix.hd3.domain.model.chat.ChatMemberOfRoom
import com.brivirix.hd3.domain.model.chat.ChatMemberStatus
import com.brivirix.hd3.domain.model.chat.ChatRemoteMember

internal suspend fun ReworkChatManagerImpl.assignMembersOfRoom(
    account: AccountEntity,
    result: List<ChatRemoteMember>,
    chatRoomId: Long,
    lastReadMessageId: String?,
    chatMemberLastMessageIdOfRoom: List<ChatMemberLastMessageIdOfRoom>
) {
    chatMemberRepository.syncMembers(account.id, result)
    val members = result
        .filter { it.status != ChatMemberStatus.Leave }
        .map {
            ChatMemberOfRoom(
                it.email,
                it.name,
                it.type,
                it.status
            )
        }

    val changed = chatRepository.assignChatMembers(chatRoomId, members)

    chatRepository.updateLastReadMessageId(
        chatRoomId,
        lastReadMessageId,
        chatMemberLastMessageIdOfRoom
    )

    // Both broadcasts depend on assignChatMembers returning true; the last-read update above runs
    // either way.
    if (changed) {
        broadcastChange(chatRoomId, ChatBroadcastType.Member)
        broadcastChange(chatRoomId, ChatBroadcastType.Message)
    }
}
