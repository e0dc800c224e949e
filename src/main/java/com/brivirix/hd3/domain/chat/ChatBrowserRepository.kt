/*
 * Declares a paged list of chat items, built on BaseBrowseRepository, that is kept in step with
 * new and changed items. insertOrUpdateItem changes the list only where it already holds the
 * item's parent, and reports whether it did. insertByChatItem always adds the locally made item to
 * the room.
 */
package com.brivirix.hd3.domain.chat

import com.brivirix.hd3.domain.browse.BaseBrowseRepository
import com.brivirix.hd3.domain.model.chat.ChatRemoteItem
import com.brivirix.service.manager.chat.ChatItem

/**
 * A browsable list of chat items (comments, mentions, search results).
 */
interface ChatBrowserRepository : BaseBrowseRepository {
    fun clear()

    fun deleteChatRoom(chatRoomId: Long)

    /**
     * Adds or updates [item] where the list holds its parent [parentId]; false when it holds none.
     */
    fun insertOrUpdateItem(accountId: Long, email: String, chatRoomId: Long, parentId: String?, item: ChatRemoteItem): Boolean

    /**
     * Adds [chatItem], made on the device from [item], as a new entry of the room [chatRoomId].
     */
    fun insertByChatItem(accountId: Long, email: String, chatRoomId: Long, chatItem: ChatItem, item: ChatRemoteItem)
}
