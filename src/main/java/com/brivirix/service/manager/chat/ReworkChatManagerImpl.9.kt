package com.brivirix.service.manager.chat

import android.content.Context
import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.domain.chat.ChatAppManager
import com.brivirix.hd3.domain.chat.ChatNotificationFactory
import com.brivirix.hd3.domain.chat.FcmNotificationHandler
import com.brivirix.hd3.domain.chat.RealtimeChatClient
import com.brivirix.hd3.domain.chat.ReworkChatBroadcaster
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.interactor.interactors.ObservableReworkChat
import com.brivirix.hd3.domain.manager.ActivityStateManager
import com.brivirix.hd3.domain.manager.BitmapManager
import com.brivirix.hd3.domain.model.chat.ChatNotificationType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.internal.toImmutableList

// Excerpt: this file shows one part of ReworkChatManagerImpl. It covers clearing chat data,
// notification routing, foreground room checks and broadcasting chat changes.
// Members used here but declared in other parts of the class:
//   val soriAppManager: SoriAppManager
//   val chatRepository: ChatAppRepository
//   val chatFileRepository: ChatFileRepository
//   val activeChatRoomIds: ConcurrentHashMap<AppType, Long>
//   val activeChatCommentParentIds: Set<Pair<Long, String>>
//   val activeBrowseChatComments: Boolean
//   val dispatcher: CoroutineDispatcher
//   val chatMessageRepository: ChatItemRepository<ChatMessageEntity>
//   val chatCommentRepository: ChatItemRepository<ChatCommentEntity>
//   val browseCommentsRepository: ChatBrowserRepository
//   val browseMentionsRepository: ChatBrowserRepository
class ReworkChatManagerImpl(
    private val context: Context,
    private val chatNotificationFactory: ChatNotificationFactory,
    internal val chatEndpoint: String,
    internal val chatWebsocketEndpoint: String,
    private val activityStateManager: ActivityStateManager,
    private val observableChatList: List<ObservableReworkChat>,
    private val bitmapManager: BitmapManager,
    private val changeUnreadRoomState: MutableStateFlow<Int>
) : ChatAppManager, ReworkChatBroadcaster, FcmNotificationHandler {

    private var realtimeChatClient: RealtimeChatClient? = null

    override fun clearChatData() {
        chatFileRepository.deleteAllFiles()
        chatRepository.clearAllData()
        chatRepository.clearChatRoomMeta()

        bitmapManager.clearGlideDiskCache()

        // The remaining steps run in a coroutine on dispatcher, so clearChatData returns before
        // they finish, while the file, repository and disk-cache clears above have already run.
        val scope = CoroutineScope(dispatcher)
        scope.launch {
            browseCommentsRepository.clear()
            browseMentionsRepository.clear()

            // Publishes zero so unread observers match the emptied data without querying the
            // repository.
            changeUnreadRoomState.emit(0)
            // Destroy comes before the reference is dropped, so the old client is shut down rather
            // than just forgotten.
            realtimeChatClient?.destroy()
            realtimeChatClient = null
        }
    }

    override fun clearMemoryCache() {
        soriAppManager.clearMemoryCache()
    }

    /**
     * The soriAppManager check comes first, so a payload it claims goes there even when it also
     * has chat_room_id. Null means neither handler takes it.
     */
    override fun findNotificationHandler(data: Map<String, String>): FcmNotificationHandler? {
        if (soriAppManager.isChatNotification(data)) {
            return soriAppManager
        }

        if (data.containsKey("chat_room_id")) {
            return this
        }

        return null
    }

    override suspend fun clearDeleteChatMessage() {
        chatMessageRepository.clearDeleteChatMessage()
        chatCommentRepository.clearDeleteChatMessage()
    }

    override fun logServerUrl(): String {
        return "chatUrl:$chatEndpoint\nchatWebsocketUrl:$chatWebsocketEndpoint"
    }

    override fun notificationChat(
        context: Context,
        title: String?,
        body: String?,
        receivedTime: Long?,
        data: Map<String, String>
    ) {
        LogTimber
            .tag("FcmPush")
            .i("onReceived[OfficeMail-Chat]")

        val commentId = data["comment_id"]
        val reactionType = data["reaction_type"]
        val objectType = data["object_type"]
        // The foreground check is passed by reference, so it reads the active-room state when the
        // notification calls it, not now.
        val chatNotification = chatNotificationFactory.createNotification(context, objectType, commentId, reactionType, ::isForegroundRoom)
        chatNotification.notificationItem(data)
    }

    override fun clearNotification(chatParent: ChatParent) {
        val chatNotification = chatNotificationFactory.createNotification(
            context,
            chatParent,
            ::isForegroundRoom
        )
        // createNotification may return null for this parent, and then nothing is cleared.
        chatNotification?.clearNotifications(chatParent)
    }

    /**
     * Message counts as foreground only when an observer is registered for the room and that room
     * is among activeChatRoomIds. Comment ignores roomId and matches on parentMessageId.
     */
    @Suppress("NAME_SHADOWING")
    private fun isForegroundRoom(
        notificationType: ChatNotificationType,
        roomId: Long,
        parentMessageId: String?
    ): Boolean {

        when (notificationType) {
            ChatNotificationType.Message -> {
                val foundChatBuilder = observableChatList
                    .toImmutableList()
                    .filterNotNull()
                    .firstOrNull { it.roomId == roomId }
                return if (foundChatBuilder != null) {
                    val currentRoomIds = activeChatRoomIds.values
                    currentRoomIds.contains(roomId)
                } else {
                    false
                }
            }
            ChatNotificationType.Comment -> {
                if (parentMessageId.isNullOrBlank()) {
                    return false
                }

                // While comments are being browsed in the foreground, every comment with a parent
                // counts as visible.
                if (activityStateManager.isAppInForeground() && activeBrowseChatComments) {
                    return true
                }

                val foundCommentParent = activeChatCommentParentIds.firstOrNull { it.second == parentMessageId }
                return foundCommentParent != null
            }
        }
    }

    /**
     * Notifies every Typing observer, whatever its room.
     */
    suspend fun broadcastTyping() {
        val chatList = observableChatList.toImmutableList().filterNotNull()
        if (chatList.isEmpty()) return
        chatList.filter { it.broadcastType == ChatBroadcastType.Typing }
            .forEach {
                it.invoke(Unit)
            }
    }

    /**
     * A null type notifies every observer of the room. Otherwise only observers of that type are
     * notified.
     */
    override suspend fun broadcastChange(chatRoomId: Long, type: ChatBroadcastType?) {
        val chatList = observableChatList.toImmutableList().filterNotNull()
        if (chatList.isEmpty()) return
        chatList.filter {
            it != null && it.roomId == chatRoomId && (type == null || it.broadcastType == type)
        }.forEach {
            it.invoke(Unit)
        }
    }

    /**
     * Emits the repository's current count so observers replace their value instead of adjusting
     * it.
     */
    override suspend fun invalidateUnreadCount() {
        val count = chatRepository.unreadCount()
        changeUnreadRoomState.emit(count)
    }
}
