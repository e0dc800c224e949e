/*
 * Fetches from the manager the chat room for the id given at construction, and the result is
 * nullable.
 */
package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.entity.ChatRoomEntity

class OnSystemMessageChatRoom(private val manager: ReworkChatManagerImpl, private val chatRoomId: Long) {
    suspend fun execute(): ChatRoomEntity? = manager.findChatRoomByChatRoomId(chatRoomId)
}
