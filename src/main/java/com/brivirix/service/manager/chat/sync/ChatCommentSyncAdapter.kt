/*
 * Adapts the generic chat sync flow to comments under a parent message. Remote comments are
 * fetched through the comments service, turned into positions and saved through the comment
 * repository, while the parent's sync metadata is kept on the message repository. The parent is
 * looked up by chat room id, parent type and parent id, so the methods that read these fields
 * throw NullPointerException when parentType or parentId is null. Change notifications go out per
 * room as a Comment broadcast and do not include the item list.
 */
package com.brivirix.service.manager.chat.sync

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.chat.ReworkChatBroadcaster
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.ChatCommentEntity
import com.brivirix.hd3.domain.entity.ChatMessageEntity
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.model.chat.ChatItemPosition
import com.brivirix.hd3.domain.model.chat.ChatParentMetaData
import com.brivirix.hd3.domain.model.chat.ChatRemoteComment
import com.brivirix.hd3.domain.model.chat.GetChatQueryParam
import com.brivirix.hd3.domain.repository.ChatAppRepository
import com.brivirix.hd3.domain.repository.ChatItemRepository
import com.brivirix.service.api.chat.comment.NFALReworkGetCommentsService

class ChatCommentSyncAdapter(
    private val chatRepository: ChatAppRepository,
    private val chatMessageRepository: ChatItemRepository<ChatMessageEntity>,
    private val chatCommentRepository: ChatItemRepository<ChatCommentEntity>,
    chatEndpoint: String,
    domainFactory: DomainFactory,
    private val chatBroadcaster: ReworkChatBroadcaster,
    private val broadcastChangeItems: suspend (Long, ChatBroadcastType) -> Unit
) : ChatSyncAdapter<ChatRemoteComment> {

    private val service =
        NFALReworkGetCommentsService(chatEndpoint, domainFactory)

    override fun syncItem(
        account: AccountEntity,
        param: ChatSyncItems.Param,
        queryParams: GetChatQueryParam
    ): List<ChatRemoteComment> {
        return service.execute(
            account,
            NFALReworkGetCommentsService.Param(
                param.chatRoomId,
                param.parentId!!,
                queryParams
            )
        )
    }

    /**
     * Returns false when the parent is not stored locally or when its metadata has no
     * latestUpdateRange yet.
     */
    override fun hasLatestUpdateRange(params: ChatSyncItems.Param): Boolean {
        val chatParent =
            chatMessageRepository.getChatParentOfComment(params.chatRoomId, params.parentType!!, params.parentId!!)
        return (chatParent != null && chatParent.metaData?.latestUpdateRange != null)
    }

    override fun createItemPosition(item: ChatRemoteComment): ChatItemPosition {
        return ChatItemPosition(
            item.commentId,
            item.createdTime
        )
    }

    /**
     * The caller must pass a non-empty list, because maxBy throws on empty input; when update
     * times are equal, the first such comment wins. Unlike createItemPosition, this position
     * carries updateTime, so a comment created at 100 and edited at 250 yields time 250.
     */
    override fun createLatestUpdateTimePosition(list: List<ChatRemoteComment>): ChatItemPosition {
        val latestItem = list.maxBy {
            it.updateTime
        }

        return ChatItemPosition(
            latestItem.commentId,
            latestItem.updateTime
        )
    }

    override suspend fun saveChatItems(
        account: AccountEntity,
        chatParent: ChatParent,
        params: ChatSyncItems.Param,
        metaData: ChatParentMetaData,
        list: List<ChatRemoteComment>
    ): Boolean {
        // The metadata is written before the items, and it stays written even if syncItems then
        // returns false.
        chatMessageRepository.updateChatParentOfCommentMetaData(chatParent.rawId, params.parentType!!, metaData)
        return chatCommentRepository.syncItems(account.id, params.chatRoomId, chatParent, list)
    }

    override suspend fun saveChangeChatItems(
        account: AccountEntity,
        chatParent: ChatParent,
        params: ChatSyncItems.Param,
        metaData: ChatParentMetaData,
        list: List<ChatRemoteComment>
    ): Boolean {
        // Uses the same ordering as saveChatItems, but the items go through syncChangedItems.
        chatMessageRepository.updateChatParentOfCommentMetaData(chatParent.rawId, params.parentType!!, metaData)
        return chatCommentRepository.syncChangedItems(account.id, params.chatRoomId, chatParent, list)
    }

    /**
     * A null parent does nothing; otherwise the whole chat room is deleted locally, not just this
     * comment thread, and unread counts are invalidated.
     */
    override suspend fun errorChatRoomNotFound(chatParent: ChatParent?) {
        if (chatParent != null) {
            chatRepository.deleteChatRoom(chatParent.chatRoomId)
            chatBroadcaster.invalidateUnreadCount()
        }
    }

    override fun getChatParent(params: ChatSyncItems.Param): ChatParent? {
        return chatMessageRepository.getChatParentOfComment(
            params.chatRoomId,
            params.parentType!!,
            params.parentId!!
        )
    }

    override suspend fun broadcastChangeItems(
        params: ChatSyncItems.Param,
        list: List<ChatRemoteComment>
    ) {
        // This call resolves to the constructor lambda rather than to this method, because only
        // the lambda takes a Long and a broadcast type. The list is ignored.
        broadcastChangeItems(params.chatRoomId, ChatBroadcastType.Comment)
    }
}
