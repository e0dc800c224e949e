/*
 * Serves chat messages by pairing a local message repository with the remote NFAL rework message
 * services. Most operations hand a lambda to a ChatItemApiDelegate; the lambda builds and runs the
 * matching remote service with the account and local item it is given. Sync calls go through
 * ChatSyncItems wrapping a ChatMessageSyncAdapter, whose callback sends broadcasts. The workspace
 * account comes from AccountRepository, and the endpoint and DomainFactory are passed into every
 * service built here.
 */
package com.brivirix.service.manager.chat.api

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.chat.ChatMessageApi
import com.brivirix.hd3.domain.chat.ReworkChatBroadcaster
import com.brivirix.hd3.domain.entity.ChatItemEntity
import com.brivirix.hd3.domain.entity.ChatMessageEntity
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.entity.ChatRoomEntity
import com.brivirix.hd3.domain.entity.toChatRemoteFile
import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.model.chat.ChatItemParentType
import com.brivirix.hd3.domain.model.chat.ChatItemSource
import com.brivirix.hd3.domain.model.chat.ChatItemType
import com.brivirix.hd3.domain.model.chat.ChatMessageInThread
import com.brivirix.hd3.domain.model.chat.ChatParentMetaData
import com.brivirix.hd3.domain.model.chat.ChatReactionInput
import com.brivirix.hd3.domain.model.chat.ChatRemoteFile
import com.brivirix.hd3.domain.model.chat.ChatRemoteItem
import com.brivirix.hd3.domain.model.chat.ChatRemoteMessage
import com.brivirix.hd3.domain.model.chat.ChatReply
import com.brivirix.hd3.domain.model.chat.ChatResult
import com.brivirix.hd3.domain.model.chat.ChatRoomIdentity
import com.brivirix.hd3.domain.model.chat.GetChatQueryParam
import com.brivirix.hd3.domain.model.chat.MessageWithMentions
import com.brivirix.hd3.domain.model.chat.TransientChatData
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.repository.ChatAppRepository
import com.brivirix.hd3.domain.repository.ChatItemRepository
import com.brivirix.service.api.chat.message.NFALReworkDeleteMessageService
import com.brivirix.service.api.chat.message.NFALReworkEditMessageService
import com.brivirix.service.api.chat.message.NFALReworkGetMessageService
import com.brivirix.service.api.chat.message.NFALReworkGetTransientMessageService
import com.brivirix.service.api.chat.message.NFALReworkSendMessageService
import com.brivirix.service.manager.chat.handleNFALException
import com.brivirix.service.manager.chat.sync.ChatMessageSyncAdapter
import com.brivirix.service.manager.chat.sync.ChatSyncItems
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Holds only its constructor dependencies and one lazy searcher, so calls share no mutable state
 * of their own beyond what the repositories and broadcaster hold.
 */
class ChatMessageApiImpl(
    private val accountRepository: AccountRepository,
    private val chatRepository: ChatAppRepository,
    private val chatMessageRepository: ChatItemRepository<ChatMessageEntity>,
    private val chatEndpoint: String,
    private val chatBroadcaster: ReworkChatBroadcaster,
    private val dispatcher: CoroutineDispatcher,
    private val domainFactory: DomainFactory
) : ChatMessageApi {

    /**
     * Built once, on the first search, and given this API so the searcher can call back into it.
     */
    private val chatItemSearcher by lazy {
        ChatItemSearcher(chatMessageRepository, this)
    }

    /**
     * A getter rather than a stored field, so every access builds a fresh delegate set up for
     * message parents and message broadcasts; no delegate state survives from one call to the
     * next.
     */
    private val chatItemApiDelegate: ChatItemApiDelegate<ChatMessageEntity>
        get() = ChatItemApiDelegate(
            chatEndpoint,
            domainFactory,
            dispatcher,
            chatRepository,
            chatMessageRepository,
            chatBroadcaster,
            ChatItemParentType.Message,
            ChatBroadcastType.Message
        )

    /**
     * Also rebuilt on every access, with a new adapter each time; the callback forwards the
     * adapter's room id, change type and items to the broadcaster.
     */
    private val messageSyncer: ChatSyncItems<ChatRemoteMessage>
        get() = ChatSyncItems(
            ChatMessageSyncAdapter(
                chatRepository,
                chatMessageRepository,
                chatEndpoint,
                domainFactory,
                chatBroadcaster
            ) { roomId, type, items ->
                chatBroadcaster.broadcastChange(roomId, type)
                // Runs after the room-level broadcast, so the room change goes out before the
                // per-item changes.
                chatBroadcaster.broadcastChangeItems(items)
            },
            dispatcher
        )

    /**
     * Reads the workspace account first and returns the syncer's nullable result unchanged.
     */
    override suspend fun syncChangedMessages(chatRoomId: Long): Boolean? {
        val account = accountRepository.getWorkspaceAccount()
        return messageSyncer.syncChangedItems(account, ChatSyncItems.Param.createMessageParam(chatRoomId))
    }

    /**
     * Passes the room entity along with a parameter built from that room's own id, so the two
     * always name the same room.
     */
    override suspend fun syncChangedMessages(room: ChatRoomEntity): Boolean? {
        val account = accountRepository.getWorkspaceAccount()
        return messageSyncer.syncChangedItems(account, room, ChatSyncItems.Param.createMessageParam(room.chatRoomId))
    }

    /**
     * Runs a full sync with the caller's query parameters and returns nothing; syncLoadMore reuses
     * this.
     */
    override suspend fun syncMessages(chatRoomId: Long, params: GetChatQueryParam) {
        val account = accountRepository.getWorkspaceAccount()
        messageSyncer.syncItems(account, ChatSyncItems.Param.createMessageParam(chatRoomId), params)
    }

    /**
     * The remote delete names the message by its room id and server id, both taken from the item
     * the delegate supplies.
     */
    override suspend fun deleteChatItem(chatRawId: Long): Boolean? {
        return chatItemApiDelegate.deleteChatItem(chatRawId) { account, chatItem ->
            val service = NFALReworkDeleteMessageService(chatEndpoint, domainFactory)
            val params = NFALReworkDeleteMessageService.Param(
                chatItem.chatRoomId,
                chatItem.serverId
            )
            service.execute(account, params)
        }
    }

    /**
     * Local-only removal; no remote service is built on this path.
     */
    override suspend fun deleteLocalChatItem(itemId: Long): Boolean? {
        return chatItemApiDelegate.deleteLocalChatItem(itemId)
    }

    override suspend fun editMessage(
        chatRoomIdentity: ChatRoomIdentity,
        primaryId: String,
        chatInThread: ChatMessageInThread,
        message: MessageWithMentions,
        chatFiles: List<ChatRemoteFile>,
        chatReply: ChatReply?
    ): Boolean? {
        // The item is found by the raw id in the thread data, and the delegate supplies the
        // preview, the text and the mentions that are sent.
        return chatItemApiDelegate.updateChatItem(chatInThread.chatItemRawId, message, chatFiles) { account, chatItem, preview, chatMessage, mentions ->
            val service = NFALReworkEditMessageService(chatEndpoint, domainFactory)
            // The type is File only when files are attached and the text is empty: one attachment
            // with "" gives File, while "hi" with an attachment gives Message.
            val params = NFALReworkEditMessageService.Param(
                chatRoomIdentity.chatRoomId,
                chatItem.serverId,
                chatMessage,
                chatFiles,
                preview?.url,
                chatReply,
                if (chatFiles.isNotEmpty() && chatMessage.isEmpty()) ChatItemType.File else ChatItemType.Message,
                mentions
            )
            service.execute(account, params)
        }
    }

    override suspend fun resendChatItem(chatRawId: Long): ChatResult? {
        // Resends a stored item, rebuilding the send request from its saved content, files,
        // mentions and content id.
        return chatItemApiDelegate.rewriteItem(chatRawId) { chatItem, primaryId, sender, account, linkPreviewUrl ->
            val replyMessage = chatItem.chatReply?.chatItemServerId?.let {
                if (it.isNotBlank()) {
                    chatMessageRepository.findChatItemByServerId(it, true, true)
                } else {
                    null
                }
            }

            val service = NFALReworkSendMessageService(chatEndpoint, domainFactory)
            // A null file list counts as empty, so an item with null files and empty content is
            // sent as Message.
            val type = (if (chatItem.files?.isNotEmpty() == true && chatItem.content.isEmpty()) {
                ChatItemType.File
            } else {
                ChatItemType.Message
            }).value
            // Stays null when the item has no file list; otherwise each stored file is converted
            // to its remote form.
            val files = chatItem.files?.map { it.toChatRemoteFile() }
            val params = NFALReworkSendMessageService.Param(
                chatItem.chatRoomId,
                sender,
                primaryId,
                chatItem.content,
                type,
                chatItem.contentId,
                linkPreviewUrl?.url,
                replyMessage,
                files,
                chatItem.mentions
            )
            service.execute(account, params)
        }
    }

    override suspend fun existItem(chatRoomId: Long, parentId: String?, serverId: String): ChatRemoteItem? {
        // Fetches the message from the server by room id and server id to check that it exists.
        return chatItemApiDelegate.existItem { account ->
            val service = NFALReworkGetMessageService(chatEndpoint, domainFactory)
            val params = NFALReworkGetMessageService.Param(chatRoomId, serverId)
            service.execute(account, params)
        }
    }

    override suspend fun getTransientMessage(chatRoomId: Long, serverId: String): TransientChatData? {
        // Returns null without contacting the server when there is no workspace account.
        val account = accountRepository.getWorkspaceAccountOrNull() ?: return null
        return try {
            val service = NFALReworkGetTransientMessageService(chatEndpoint, domainFactory)
            val params = NFALReworkGetTransientMessageService.Param(chatRoomId, serverId)
            service.execute(account, params)
        } catch (e: Exception) {
            // Every exception is passed through handleNFALException and the result rethrown, so
            // callers never receive the raw exception.
            throw handleNFALException(e)
        }
    }

    override suspend fun getChatItem(chatRoomId: Long, parentId: String?, serverId: String): ChatItemEntity? {
        // The delegate is keyed by room id; the lambda gives it a remote fetch of the message by
        // server id.
        return chatItemApiDelegate.getChatItem(chatRoomId) { account ->
            val service = NFALReworkGetMessageService(chatEndpoint, domainFactory)
            val params = NFALReworkGetMessageService.Param(chatRoomId, serverId)
            service.execute(account, params)
        }
    }

    override suspend fun searchChatItem(chatParent: ChatParent, serverId: String): Pair<ChatItemEntity, ChatItemSource>? {
        // Hands the lookup to the lazy searcher, which reports the entity together with its
        // source.
        return chatItemSearcher.searchByServerId(chatParent, serverId)
    }

    override suspend fun syncLoadMore(chatParent: ChatParent): ChatParentMetaData? {
        // Returns null when the room is not stored locally or has no metadata, so no load-more
        // sync runs.
        val chatRoom = chatRepository.getChatRoom(chatParent.chatRoomId) ?: return null
        val metaData = chatRoom.metaData ?: return null
        // Starts from the default query and only sets the stored range and the load-more flag, so
        // every other field keeps its default.
        val params = GetChatQueryParam.getDefault().copy(range = metaData.range, loadMore = true)
        syncMessages(chatParent.chatRoomId, params)
        // Returns the metadata object read before the sync ran.
        return metaData
    }

    override suspend fun sendMessage(
        chatRoomIdentity: ChatRoomIdentity,
        primaryId: String,
        message: MessageWithMentions,
        chatFiles: List<ChatRemoteFile>,
        replyMessage: ChatMessageEntity?
    ): ChatResult? {
        // A missing local room gives ChatResult.Failed rather than null, so callers can tell it
        // apart from a null delegate result.
        val chatRoom = chatRepository.getChatRoom(chatRoomIdentity.chatRoomId) ?: return ChatResult.Failed
        // The delegate supplies the sender, a client id, the text and mentions; the client id is
        // sent so the server copy can be matched to the local one.
        return chatItemApiDelegate.writeChatItem(chatRoom, message, chatFiles, replyMessage) { account, sender, clientId, chatMessage, linkPreviewUrl, mentions ->
            val service = NFALReworkSendMessageService(chatEndpoint, domainFactory)
            val params = NFALReworkSendMessageService.Param(
                chatRoomIdentity.chatRoomId,
                sender,
                primaryId,
                chatMessage,
                if (chatFiles.isNotEmpty() && chatMessage.isEmpty()) ChatItemType.File.value else ChatItemType.Message.value,
                clientId,
                linkPreviewUrl?.url,
                replyMessage,
                chatFiles,
                mentions
            )
            service.execute(account, params)
        }
    }

    override suspend fun reaction(chatRawId: Long, reaction: ChatReactionInput): ChatResult? {
        // The lambda gives the delegate a remote fetch of the reacted message by room id and
        // server id.
        return chatItemApiDelegate.reaction(chatRawId, reaction) { account, chatItem ->
            val service = NFALReworkGetMessageService(chatEndpoint, domainFactory)
            val params = NFALReworkGetMessageService.Param(chatItem.chatRoomId, chatItem.serverId)
            service.execute(account, params)
        }
    }

    override suspend fun clearReaction(chatRawId: Long) {
        // Only the delegate's local clear runs; no remote service is built here.
        chatItemApiDelegate.clearReaction(chatRawId)
    }

    /**
     * Not part of ChatMessageApi; marks the message with this client id in this room as failed to
     * send.
     */
    suspend fun updateSendFailed(chatRoomId: Long, clientMessageId: String) {
        chatItemApiDelegate.updateWriteFailed(chatRoomId, clientMessageId)
    }
}
