// Stand-in for the app's chat wiring (test scope): the app's IChatAppFactory builds the real
// ReworkChatManagerImpl when the workspace's provision enables chat, with the app's chat
// repositories and managers from this folder and the chat addresses pointed at the chat stand-in.
package com.brivirix.app.chat

import com.brivirix.app.App
import com.brivirix.app.NoChatAppManager
import com.brivirix.hd3.domain.chat.ChatAppManager
import com.brivirix.hd3.domain.chat.ChatBrowserRepository
import com.brivirix.hd3.domain.model.chat.ChatRemoteItem
import com.brivirix.service.manager.chat.ChatItem
import com.brivirix.service.manager.chat.ReworkChatManagerImpl
import java.io.File
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class AppChat(private val app: App) {
    /** The chat server's REST address (ending in '/') and its websocket address. */
    var endpoint = ""
    var websocketEndpoint = ""
    val rooms = InMemoryChatAppRepository()
    val files = AppChatFiles(app.files, File(app.root, "chat"))
    val messages = InMemoryChatMessageRepository()
    val comments = InMemoryChatCommentRepository()
    val repoFactory = AppChatRepoFactory(messages, comments)
    val notifications = AppChatNotifications()
    val scratch = AppMediaScratch()
    val activity = AppActivityState()
    val changes = AppChangeRecorder()
    val newChats = AppNewChatNotifications()

    /** The app's chat worker on a restart: opens the realtime connection of the chat in use. */
    fun start() {
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { app.nfalManager.chatApiManager.createOrGetRealtimeChatClient().openChat() }.onFailure { Timber.wtf(it) }
        }
    }

    /** What the app's IChatAppFactory makes for the current workspace. */
    fun create(): ChatAppManager {
        if (app.workspace.provision?.enableChat != true) return NoChatAppManager
        return ReworkChatManagerImpl(
            app.context, app.accounts, app.preferences, app.sori, rooms, app.chatMembers, files, repoFactory, notifications,
            scratch, endpoint, websocketEndpoint, activity, app.factory, changes, newChats
        )
    }
}

/**
 * The chat manager of a workspace without chat: empty lists to browse, nothing else offered.
 */
fun noChat(): ChatAppManager {
    val empty = object : ChatBrowserRepository {
        override fun clear() {}
        override fun deleteChatRoom(chatRoomId: Long) {}
        override fun insertOrUpdateItem(accountId: Long, email: String, chatRoomId: Long, parentId: String?, item: ChatRemoteItem) = false
        override fun insertByChatItem(accountId: Long, email: String, chatRoomId: Long, chatItem: ChatItem, item: ChatRemoteItem) {}
    }
    return Proxy.newProxyInstance(ChatAppManager::class.java.classLoader, arrayOf(ChatAppManager::class.java)) { _, method, _ ->
        when (method.name) {
            "getBrowseCommentsRepository", "getBrowseMentionsRepository", "getChatSearchRepository" -> empty
            "findNotificationHandler", "clearChatData", "clearMemoryCache" -> null
            else -> throw UnsupportedOperationException("no chat in this workspace: ${method.name}")
        }
    } as ChatAppManager
}
