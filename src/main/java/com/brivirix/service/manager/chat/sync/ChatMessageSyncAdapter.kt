/*
 * Adapts the generic chat sync flow to chat-room messages: remote messages are fetched through a
 * get-messages service, turned into positions keyed by message id, and stored through the room and
 * message repositories. Each save writes the room metadata first, then passes the list to either a
 * full sync or a changed-item sync. A room-not-found error deletes the room and refreshes the
 * unread count, and change broadcasts go to the constructor lambda, tagged as messages.
 */
package com.brivirix.service.manager.chat.sync

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.chat.ReworkChatBroadcaster
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.ChatBaseItem
import com.brivirix.hd3.domain.entity.ChatMessageEntity
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.entity.ChatRoomEntity
import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.model.chat.ChatItemPosition
import com.brivirix.hd3.domain.model.chat.ChatParentMetaData
import com.brivirix.hd3.domain.model.chat.ChatRemoteMessage
import com.brivirix.hd3.domain.model.chat.GetChatQueryParam
import com.brivirix.hd3.domain.repository.ChatAppRepository
import com.brivirix.hd3.domain.repository.ChatItemRepository
import com.brivirix.service.api.chat.message.NFALReworkGetMessagesService

class ChatMessageSyncAdapter(
    private val chatRepository: ChatAppRepository,
    private val chatMessageRepository: ChatItemRepository<ChatMessageEntity>,
    private val chatEndpoint: String,
    private val domainFactory: DomainFactory,
    private val chatBroadcaster: ReworkChatBroadcaster,
    private val broadcastChangeItems: suspend (chatRoomId: Long, type: ChatBroadcastType, List<ChatBaseItem>) -> Unit
) : ChatSyncAdapter<ChatRemoteMessage> {

    private val service = NFALReworkGetMessagesService(chatEndpoint, domainFactory)

    override fun hasLatestUpdateRange(params: ChatSyncItems.Param): Boolean {
        // True only when the room exists, has metadata and that metadata carries a
        // latestUpdateRange; a missing room or null metadata yields false.
        val chatRoom = chatRepository.getChatRoom(params.chatRoomId) ?: return false
        val metaData = chatRoom.metaData ?: return false
        return metaData.latestUpdateRange != null
    }

    override fun syncItem(
        account: AccountEntity,
        param: ChatSyncItems.Param,
        queryParams: GetChatQueryParam
    ): List<ChatRemoteMessage> {
        val serviceParam = NFALReworkGetMessagesService.Param(
            roomId = param.chatRoomId,
            params = queryParams
        )
        return service.execute(account, serviceParam)
    }

    override fun createItemPosition(item: ChatRemoteMessage): ChatItemPosition {
        return ChatItemPosition(
            id = item.messageId,
            timeStamp = item.createdTime
        )
    }

    override fun createLatestUpdateTimePosition(list: List<ChatRemoteMessage>): ChatItemPosition {
        // maxBy throws on an empty list, so at least one message is required. For example,
        // messages (id 5, updateTime 100) and (id 3, updateTime 250) give position id 3, timeStamp
        // 250, whereas createItemPosition uses createdTime.
        val updateTimeItem = list.maxBy { it.updateTime }
        return ChatItemPosition(
            id = updateTimeItem.messageId,
            timeStamp = updateTimeItem.updateTime
        )
    }

    override suspend fun saveChatItems(
        account: AccountEntity,
        chatParent: ChatParent,
        params: ChatSyncItems.Param,
        metaData: ChatParentMetaData,
        list: List<ChatRemoteMessage>
    ): Boolean {
        // The cast requires a ChatRoomEntity, and any other ChatParent throws ClassCastException.
        // Metadata is written before the item sync and stays written even if syncItems returns
        // false.
        val roomEntity = chatParent as ChatRoomEntity
        chatRepository.updateRoomMetaData(roomEntity.rawId, metaData)
        return chatMessageRepository.syncItems(
            accountId = account.id,
            chatSyncKey = roomEntity.chatRoomId,
            chatParent = chatParent,
            chatRemoteItems = list
        )
    }

    override suspend fun saveChangeChatItems(
        account: AccountEntity,
        chatParent: ChatParent,
        params: ChatSyncItems.Param,
        metaData: ChatParentMetaData,
        list: List<ChatRemoteMessage>
    ): Boolean {
        // Uses the same cast and metadata-first order as saveChatItems, but the list goes to
        // syncChangedItems instead of syncItems.
        val roomEntity = chatParent as ChatRoomEntity
        chatRepository.updateRoomMetaData(roomEntity.rawId, metaData)
        return chatMessageRepository.syncChangedItems(
            accountId = account.id,
            chatSyncKey = roomEntity.chatRoomId,
            chatParent = chatParent,
            chatRemoteItems = list
        )
    }

    override fun getChatParent(params: ChatSyncItems.Param): ChatParent? {
        return chatRepository.getChatRoom(params.chatRoomId)
    }

    override suspend fun errorChatRoomNotFound(chatParent: ChatParent?) {
        // A null parent is a no-op; otherwise the room is deleted and the unread count is
        // invalidated, in that order.
        if (chatParent == null)
            return
        chatRepository.deleteChatRoom(chatParent.chatRoomId)
        chatBroadcaster.invalidateUnreadCount()
    }

    override suspend fun broadcastChangeItems(params: ChatSyncItems.Param, list: List<ChatRemoteMessage>) {
        // The three-argument call resolves to the constructor lambda rather than to this
        // two-argument override, so it does not recurse.
        broadcastChangeItems(params.chatRoomId, ChatBroadcastType.Message, list)
    }
}
