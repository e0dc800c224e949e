/*
 * chatRoomId reads through to the stored room entity, so it always matches chatRoom.
 */
package com.brivirix.hd3.domain.model.chat

import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.ChatRoomEntity

/**
 * A stored room with its account; [eventId] is the calendar event of a calendar room, else -1.
 */
data class ChatRoomIdentity(val account: AccountEntity, val chatRoom: ChatRoomEntity, val eventId: Long) {
    val chatRoomId: Long
        get() = chatRoom.chatRoomId
}
