package com.brivirix.hd3.domain.chat

import com.brivirix.hd3.domain.browse.BaseBrowseRepository
import com.brivirix.hd3.domain.model.chat.ChatRemoteItem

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
}
