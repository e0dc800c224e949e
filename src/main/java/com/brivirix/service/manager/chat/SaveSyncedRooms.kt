/*
 * Saves a room sync's result in order: members first, then rooms. It then recounts unread items
 * and notifies observers with just the room objects.
 */
package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.model.chat.ChatRoomWithMembers

/**
 * Stores the rooms a room sync fetched, with their members, then refreshes the unread count and
 * wakes the room and channel observers.
 */
internal suspend fun saveSyncedRooms(
    rooms: List<ChatRoomWithMembers>,
    manager: ReworkChatManagerImpl,
    account: AccountEntity,
    initSync: Boolean
) {
    // A member shared by several rooms is saved once, keyed by e-mail. The first occurrence in
    // room order wins.
    manager.chatMemberRepository.syncMembers(account.id, rooms.flatMap { it.members }.distinctBy { it.email })
    manager.chatRepository.syncChatRooms(rooms, initSync)
    manager.invalidateUnreadCount()
    manager.broadcastChatRoom(rooms.map { it.chatRoom })
}
