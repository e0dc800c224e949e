/*
 * Declares the operations that messages and comments share. An item is found by its room, an
 * optional parent and its server id, or by its local raw id for per-item actions. Older items are
 * paged in through a ChatParent. Most results are nullable, so a caller must handle null as well
 * as false or empty.
 */
package com.brivirix.hd3.domain.chat

import com.brivirix.hd3.domain.entity.ChatItemEntity
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.model.chat.ChatItemSource
import com.brivirix.hd3.domain.model.chat.ChatParentMetaData
import com.brivirix.hd3.domain.model.chat.ChatReactionInput
import com.brivirix.hd3.domain.model.chat.ChatRemoteItem
import com.brivirix.hd3.domain.model.chat.ChatResult

/**
 * What the message and the comment APIs share: items of one kind, addressed by their local raw id
 * or by room, parent and server id.
 */
interface ChatBaseApi {
    /**
     * existItem and getChatItem take the same three keys, so the room, parent and server id a
     * caller has for one also work for the other.
     */
    suspend fun existItem(chatRoomId: Long, parentId: String?, serverId: String): ChatRemoteItem?

    /**
     * Loads one more page of older items of [chatParent]; returns the parent's paging state read
     * before that page, or null when there is nothing to page.
     */
    suspend fun syncLoadMore(chatParent: ChatParent): ChatParentMetaData?

    suspend fun getChatItem(chatRoomId: Long, parentId: String?, serverId: String): ChatItemEntity?

    suspend fun searchChatItem(chatParent: ChatParent, serverId: String): Pair<ChatItemEntity, ChatItemSource>?

    suspend fun deleteChatItem(chatRawId: Long): Boolean?

    suspend fun deleteLocalChatItem(itemId: Long): Boolean?

    suspend fun resendChatItem(chatRawId: Long): ChatResult?

    suspend fun reaction(chatRawId: Long, reaction: ChatReactionInput): ChatResult?

    suspend fun clearReaction(chatRawId: Long)
}
