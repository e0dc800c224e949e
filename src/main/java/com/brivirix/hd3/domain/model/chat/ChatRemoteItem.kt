/*
 * Comments and messages both implement this, giving shared code the room id, status and reactions.
 */
package com.brivirix.hd3.domain.model.chat

import com.brivirix.hd3.domain.entity.ChatBaseItem

/**
 * A message or comment as the server sent it.
 */
interface ChatRemoteItem : ChatBaseItem {
    val chatRoomId: Long
    val status: ChatItemFlags?
    val reactions: List<ChatReaction>?
}
