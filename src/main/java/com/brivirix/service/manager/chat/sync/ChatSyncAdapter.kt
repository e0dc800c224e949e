/*
 * Declares the per-item-type operations that a chat sync flow needs: checking for a stored latest
 * update range, fetching remote items, deriving item and latest-update positions, persisting full
 * or changed lists with parent metadata, resolving the parent, broadcasting changes and handling a
 * missing room.
 */
package com.brivirix.service.manager.chat.sync

import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.model.chat.ChatItemPosition
import com.brivirix.hd3.domain.model.chat.ChatParentMetaData
import com.brivirix.hd3.domain.model.chat.GetChatQueryParam

interface ChatSyncAdapter<T> {
    fun hasLatestUpdateRange(params: ChatSyncItems.Param): Boolean
    fun syncItem(account: AccountEntity, param: ChatSyncItems.Param, queryParams: GetChatQueryParam): List<T>
    fun createItemPosition(item: T): ChatItemPosition
    fun createLatestUpdateTimePosition(list: List<T>): ChatItemPosition
    suspend fun saveChatItems(
        account: AccountEntity,
        chatParent: ChatParent,
        params: ChatSyncItems.Param,
        metaData: ChatParentMetaData,
        list: List<T>
    ): Boolean
    suspend fun saveChangeChatItems(
        account: AccountEntity,
        chatParent: ChatParent,
        params: ChatSyncItems.Param,
        metaData: ChatParentMetaData,
        list: List<T>
    ): Boolean
    fun getChatParent(params: ChatSyncItems.Param): ChatParent?
    suspend fun broadcastChangeItems(params: ChatSyncItems.Param, list: List<T>)
    /**
     * The parent is nullable, so implementations must handle a room that was never found; the
     * message adapter does nothing in that case.
     */
    suspend fun errorChatRoomNotFound(chatParent: ChatParent?)
}
