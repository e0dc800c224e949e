package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.chat.ChatAppManager
import com.brivirix.hd3.domain.chat.FcmNotificationHandler
import com.brivirix.hd3.domain.chat.RealtimeChatClient
import com.brivirix.hd3.domain.chat.ReworkChatBroadcaster
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.ChatRoomEntity
import com.brivirix.hd3.domain.model.chat.ChatRemoteItem
import com.brivirix.hd3.domain.model.chat.ChatSocketMessage
import com.brivirix.service.api.websock.ReworkChatClient
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class ReworkChatManagerImpl(
    private val chatWebsocketEndpoint: String,
    private val assetEndpoint: String,
    private val chatV2APIEndpoint: String,
    private val domainFactory: DomainFactory
) : ChatAppManager, ReworkChatBroadcaster, FcmNotificationHandler {
    private var realtimeChatClient: RealtimeChatClient? = null

    suspend fun createOrGetRealtimeChatClient(): RealtimeChatClient {
        // Checked and created on the sync dispatcher so only one client is kept.
        return withContext(syncDispatcher) {
            realtimeChatClient?.let { return@withContext it }
            val client = ReworkChatClient(
                chatWebsocketEndpoint,
                domainFactory,
                createChatListener(this@ReworkChatManagerImpl)
            )
            realtimeChatClient = client
            client
        }
    }

    /**
     * Any non-zero value makes sends call invalidateUnreadCount first.
     */
    private val changeUnreadRoomState = MutableStateFlow(0)

    /**
     * Incoming transient chat items (websocket)
     */
    private suspend fun updateTransientItems(chatRoomId: Long?, account: AccountEntity, parentId: String?, remoteItem: ChatRemoteItem) {
        if (chatRoomId != null) {
            // A true result means the item was already stored or updated for a known room, so no
            // new row is built. A null room id always falls through to an insert.
            if (getBrowseCommentsRepository().insertOrUpdateItem(
                    account.id,
                    account.emailAddress!!,
                    remoteItem.chatRoomId,
                    parentId,
                    remoteItem
                )
            ) {
                return
            }
        }

        val chatItem = withContext(syncDispatcher) {
            val now = System.currentTimeMillis()
            val serverId = UUID.randomUUID().toString()
            // An unknown sender yields null from this block, so the method returns without
            // inserting anything.
            val contact = getContact(remoteItem.from.emailAddress) ?: return@withContext null
            ChatItem(
                localId = 0L,
                serverId = serverId,
                messageId = remoteItem.messageId ?: serverId,
                created = now,
                expireIn = remoteItem.expireIn,
                replyId = parentId,
                fromId = contact.id,
                channel = CHANNEL_WEB,
                message = remoteItem.message,
                attachmentCount = remoteItem.attachments?.size ?: 0,
                feedAttachmentCount = 0,
                instanceId = UUID.randomUUID().toString(),
                status = STATUS_WEB_POST_IMMEDIATELY_SUCCESS,
                type = remoteItem.getChatType()
            )
        } ?: return

        getBrowseCommentsRepository().insertByChatItem(
            account.id,
            account.emailAddress!!,
            remoteItem.chatRoomId,
            chatItem,
            remoteItem
        )
    }

    override suspend fun sendReadMessage(chatRoomId: Long, chatMessageId: String) {
        if (changeUnreadRoomState.value != 0) {
            invalidateUnreadCount()
        }

        val socketMessage = ChatSocketMessage.ReadMessage(chatRoomId, chatMessageId)
        sendMessage(socketMessage)
    }

    override suspend fun sendMessage(message: ChatSocketMessage) {
        withContext(syncDispatcher) {
            if (changeUnreadRoomState.value != 0) {
                invalidateUnreadCount()
            }

            // The client is created on the first send if none exists.
            val chatClient = createOrGetRealtimeChatClient()
            chatClient.sendMessage(message)
        }
    }

    override fun closeChatClient(currentState: (Boolean) -> Unit) {
        // This is fire-and-forget. Any exception, including one from the callback, is swallowed,
        // so currentState may never be called. If no client exists yet, one is created just to be
        // closed.
        CoroutineScope(dispatcher).launch {
            try {
                val chatClient = createOrGetRealtimeChatClient()
                val isConnected = chatClient.isConnected()
                currentState(isConnected)
                chatClient.closeChat()
            } catch (e: Exception) {
            }
        }
    }

    override suspend fun findChatRoomByChatRoomId(chatRoomId: Long): ChatRoomEntity? {
        // 먼저 저장된 DB에서 검색.
        val chatRoom = chatRepository.getChatRoom(chatRoomId)
        if (chatRoom != null) {
            return chatRoom
        }

        // 서버에 연결된 조건에서 강제로 채널 정보를 가져온다.
        return try {
            val room = getRoom(chatRoomId)
            // The result of getRoom is not returned directly. The entity comes from a second
            // repository read, so this is null if that read finds nothing.
            if (room != null) chatRepository.getChatRoom(chatRoomId) else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
