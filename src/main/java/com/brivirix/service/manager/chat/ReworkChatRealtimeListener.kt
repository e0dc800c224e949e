/*
 * Turns realtime chat callbacks into coroutine work on the manager. Most events start a coroutine
 * on the manager's dispatcher and hand the event to the matching manager handler. The two sync
 * callbacks first collect the rooms currently being watched. If there are none, they start a
 * fallback sync job, but only while the app is in the foreground. Otherwise they start a sync job
 * that receives this listener and the collected rooms. syncCurrentRoom pulls changed messages or
 * comments for a list of watched rooms and assigns each room's members once.
 */
package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.chat.RealtimeChatListener
import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.interactor.interactors.ObservableReworkChat
import com.brivirix.hd3.domain.model.chat.ChatRealtimeReaction
import com.brivirix.hd3.domain.model.chat.ChatRemoteComment
import com.brivirix.hd3.domain.model.chat.ChatRemoteMessage
import com.brivirix.hd3.domain.model.chat.RealtimeChatRoom
import com.brivirix.hd3.domain.model.chat.RealtimeRead
import com.brivirix.hd3.domain.model.chat.RealtimeTyping
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.internal.toImmutableList
import timber.log.Timber

class ReworkChatRealtimeListener(private val manager: ReworkChatManagerImpl) : RealtimeChatListener {
    override fun onCommentReceived(comment: ChatRemoteComment) {
        // Each callback creates a new CoroutineScope with no parent job, so handlers launched by
        // separate events run independently of one another.
        CoroutineScope(manager.dispatcher).launch {
            manager.handleCommentReceived(comment)
        }
    }

    override fun onChatReadReceived(read: RealtimeRead) {
        CoroutineScope(manager.dispatcher).launch {
            manager.handleChatReadReceived(read)
        }
    }

    override fun onChatTypingReceived(typing: RealtimeTyping) {
        CoroutineScope(manager.dispatcher).launch {
            manager.handleChatTypingReceived(typing)
        }
    }

    override fun onDisconnected() {
        CoroutineScope(manager.dispatcher).launch {
            manager.handleDisconnected()
        }
    }

    override fun onChatRoomReceived(room: RealtimeChatRoom) {
        CoroutineScope(manager.dispatcher).launch {
            manager.handleChatRoomReceived(room)
        }
    }

    override fun onReactionReceived(reaction: ChatRealtimeReaction) {
        CoroutineScope(manager.dispatcher).launch {
            manager.handleReactionReceived(reaction)
        }
    }

    override fun onSyncActiveRoom() {
        // Joins the parent room ids of open comment threads, taken from each pair's first element,
        // with the values of activeChatRoomIds; duplicates are kept.
        val rooms = emptyList<Long>().toMutableList()
        rooms.addAll(manager.activeChatCommentParentIds.map { it.first })
        rooms.addAll(manager.activeChatRoomIds.values)

        // When no room is open and the app is in the background, this callback does nothing.
        if (rooms.isEmpty()) {
            if (manager.activityStateManager.isAppInForeground()) {
                // Both branches of this callback use syncDispatcher rather than the dispatcher
                // used by the other callbacks.
                CoroutineScope(manager.syncDispatcher).launch {
                    OnSyncActiveRoomSyncRoom(manager).execute()
                }
            }
        } else {
            CoroutineScope(manager.syncDispatcher).launch {
                OnSyncActiveRoomSyncCurrentRoom(
                    manager,
                    this@ReworkChatRealtimeListener,
                    rooms
                ).execute()
            }
        }
    }

    override fun onSystemMessageReceived(message: ChatRemoteMessage) {
        val roomId = message.chatRoomId
        CoroutineScope(manager.dispatcher).launch {
            manager.onSystemMessageReceived(
                roomId,
                message
            )
        }
    }

    override fun onMessageReceived(message: ChatRemoteMessage) {
        val roomId = message.chatRoomId
        CoroutineScope(manager.dispatcher).launch {
            manager.handleMessageReceived(roomId, message)
        }
    }

    override fun onSyncCurrentRooms(reason: String) {
        // Null entries are dropped, and only Message and Comment broadcasts are kept for syncing.
        val chatList = manager.observableChatList
            .toImmutableList()
            .filterNotNull()
            .filter {
                it.broadcastType == ChatBroadcastType.Message ||
                        it.broadcastType == ChatBroadcastType.Comment
            }

        // The delayed sync runs only when nothing qualifies and the app is in the foreground;
        // otherwise nothing happens.
        if (chatList.isEmpty()) {
            if (manager.activityStateManager.isAppInForeground()) {
                CoroutineScope(manager.dispatcher).launch {
                    OnSyncCurrentRoomsDelayedSync(manager).execute()
                }
            }
        } else {
            Timber.tag("rework-chat").i("onSyncCurrentRooms reason:$reason")
            CoroutineScope(manager.dispatcher).launch {
                OnSyncCurrentRoomsSync(
                    manager,
                    this@ReworkChatRealtimeListener,
                    chatList
                ).execute()
            }
        }
    }



    suspend fun syncCurrentRoom(list: List<ObservableReworkChat>) {
        // Rooms whose members have already been assigned during this pass
        val roomIds = mutableSetOf<Long>()
        // Without a workspace account, the method returns before any room is synced.
        var account =
            manager.domainFactory.accountRepository.getWorkspaceAccountOrNull() ?: return

        list.forEach { changedRoom ->
            val room = manager.chatRepository.getChatRoom(changedRoom.roomId) ?: return@forEach
            try {
                when (changedRoom.broadcastType) {
                    ChatBroadcastType.Message -> manager.messageApi.syncChangedMessages(
                        room,
                    )
                    ChatBroadcastType.Comment -> {
                        // A Comment entry with no parent skips the API sync but still gets member
                        // assignment below.
                        changedRoom.parent?.let {
                            manager.commentApi.syncChangedComments(room.chatRoomId, it.serverId, it.type)
                        }
                    }
                    else -> Unit
                }

                // Example: entries for room 5 as Message, then room 5 as Comment, sync twice but
                // assign members only once.
                if (!roomIds.contains(changedRoom.roomId))
                    manager.assignMembersOfRoom(account, changedRoom.roomId)

                // The id is recorded only after a successful sync. If the sync throws, a later
                // entry for the same room tries the member assignment again.
                roomIds.add(changedRoom.roomId)
            } catch (e: Exception) {
                // A failure is printed and the loop moves on to the next entry.
                e.printStackTrace()
            }
        }
    }
}
