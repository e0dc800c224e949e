/*
 * Keeps a realtime chat WebSocket connection for the current workspace account, turning incoming
 * text frames into listener callbacks and outgoing chat messages into text frames. Each new
 * connection must authenticate first: onOpen sends a JWT frame, and only a Success packet of type
 * "auth" sets authOk and flushes queued messages. Messages sent while disconnected or
 * unauthenticated go into retryOnFailedItems, which is guarded by synchronizing on this instance.
 * Close, failure and network callbacks clear authentication, notify the listener or resume the
 * connection.
 */
package com.brivirix.service.api.websock

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.chat.RealtimeChatClient
import com.brivirix.hd3.domain.chat.RealtimeChatListener
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.manager.ConnectionStateMonitor
import com.brivirix.hd3.domain.model.chat.ChatPacketType
import com.brivirix.hd3.domain.model.chat.ChatSocketMessage
import com.brivirix.hd3.domain.repository.ChatAppRepository
import com.brivirix.service.api.NFALRefreshTokenUpdater
import com.brivirix.service.model.ReworkChatCommentResponse
import com.brivirix.service.model.ReworkChatError
import com.brivirix.service.model.ReworkChatRealtimeChatRoomResponse
import com.brivirix.service.model.ReworkChatRealtimeMessageResponse
import com.brivirix.service.model.ReworkChatRealtimeReactionResponse
import com.brivirix.service.model.ReworkChatRealtimeReadResponse
import com.brivirix.service.model.ReworkChatRealtimeTypingResponse
import com.brivirix.service.model.ReworkChatSuccess
import com.brivirix.service.network.RetrofitBuilder
import com.brivirix.service.remap.toRealtime
import com.brivirix.service.remap.toRemoteComment
import com.brivirix.service.remap.toRemoteMessage
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Response
import timber.log.Timber

class ReworkChatClient(
    private val chatEndpoint: String,
    private val domainFactory: DomainFactory,
    val listener: RealtimeChatListener)
    : WsStatusListener(),
    RealtimeChatClient,
    ConnectionStateMonitor.Callback {

    /**
     * Resolved on first use, so the chat manager only has to exist by the first update or retry.
     */
    private val chatRepository: ChatAppRepository by lazy {
        domainFactory.chatAppManager.chatRepository
    }

    private val moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    /**
     * Each queued message is paired with how many retry passes have already failed for it. The
     * list is only reassigned, never mutated in place, and every reassignment happens under the
     * instance lock.
     */
    private var retryOnFailedItems = emptyList<Pair<ChatSocketMessage, Int>>()
    private val accessToken: String? get() = domainFactory.nfalManager.workspaceRepository.nfalToken?.pAccessToken
    /**
     * Throws when no token or workspace id is stored, so anything that builds the socket URL needs
     * a signed-in workspace.
     */
    private val workspaceId: String get() = domainFactory.nfalManager.workspaceRepository.nfalToken?.workspaceId ?: throw NPDebug.shouldNotBeHere()
    private val workspaceEmail: String get() = domainFactory.nfalManager.workspaceRepository.primaryEmail ?: throw NPDebug.shouldNotBeHere()
    private var tryAuthenticationError = false
    /**
     * Written from socket callbacks and read from sendMessage, which can run on a coroutine
     * thread.
     */
    @Volatile
    private var authOk = false

    val account: AccountEntity
        get() = domainFactory.accountRepository.workspaceAccount


    /**
     * Built lazily, so workspaceId and workspaceEmail are read once on the first connect and stay
     * fixed in the URL after that.
     */
    private val wsClient: WsManager by lazy {
        val client = RetrofitBuilder.createWebsocket()
        WsManager.Builder(domainFactory.networkManager)
            .client(client)
            .needReconnect(true)
            .wsUrl("$chatEndpoint/api/chat/open/${workspaceId}/$workspaceEmail")
            .build()
    }

    /**
     * Closing the monitor forces its lazy creation, even if openChat was never called.
     */
    override fun destroy() {
        closeChat()
        connectivityMonitor.closeMonitor()
    }

    private val connectivityMonitor: ConnectionStateMonitor by lazy {
        domainFactory.createConnectionStateMonitor(this)
    }

    override fun openChat() {
        wsClient.setWsStatusListener(this)
        connectivityMonitor.startMonitor()
        wsClient.startConnect()
    }

    override fun resumeChat(reconnect: Boolean) {
        wsClient.setWsStatusListener(this)
        connectivityMonitor.startMonitor()
        // Resuming is skipped only when no reconnect is forced and the socket is both connected
        // and authenticated. Any other case goes through resumeConnect.
        if (!reconnect && isConnected() && authOk) {
            Timber.tag("rework-chat").i("resume chat - already connected")
        } else {
            wsClient.resumeConnect()
        }
    }

    override suspend fun sendMessage(message: ChatSocketMessage): Boolean {
        // A socket that is open but not yet authenticated counts as not ready, so the message is
        // queued until the auth Success arrives.
        return if (isConnected() && authOk) {
            Timber.tag("okhttp").v("sendMessage : \"${message.type.key}:${message.toJson()}\"")
            wsClient.sendMessage("${message.type.key}:${message.toJson()}", true).also {
                if (it) {
                    // The repository is told the outcome only after the frame was accepted for
                    // sending.
                    chatRepository.updateResult(message)
                } else {
                    // A failed send starts at retry count 0, like a message queued while offline.
                    synchronized(this) { retryOnFailedItems += (message to 0) }
                }
            }
        } else {
            Timber.tag("rework-chat").i("sendMessage failed (Connected:%b or authOk:%b) : type:%s", isConnected(), authOk, message.type)
            synchronized(this) { retryOnFailedItems += (message to 0) }
            false
        }
    }

    override fun closeChat() {
        wsClient.stopConnect(true)
    }

    /**
     * Checks only for DISCONNECTED, so a connecting or closing status is neither disconnected nor
     * connected here.
     */
    fun isDisconnect() = wsClient.currentStatus == WsManager.DISCONNECTED

    override fun isConnected(): Boolean = wsClient.currentStatus == WsManager.CONNECTED

    override fun onOpen(response: Response?) {
        super.onOpen(response)

        // Every new socket starts unauthenticated until the server answers the token frame sent
        // here.
        tryAuthenticationError = false
        authOk = false
        sendToken()
    }

    /**
     * The queue is taken whole; the messages that failed this pass go back ahead of any queued
     * meanwhile.
     */
    private fun retrySendMessage() {
        val newList = mutableListOf<Pair<ChatSocketMessage, Int>>()
        val items = synchronized(this) { retryOnFailedItems.also { retryOnFailedItems = emptyList() } }
        Timber.tag("websocket").i("sendChatMessage count:%d", items.size)
        for (item in items) {
            val msg = item.first
            val retryCount = item.second
            // Counts go 0, 1, 2, 3 over failed passes. A message that failed its first send and
            // then three retries has count 3 and is dropped without a fourth attempt.
            if (retryCount >= 3) {
                continue
            } else {
                val result = wsClient.sendMessage("${msg.type.key}:${msg.toJson()}", true)
                if (result) {
                    chatRepository.updateResult(msg)
                } else {
                    newList += ((item.first) to (retryCount + 1))
                }
            }
        }
        synchronized(this) { retryOnFailedItems = newList + retryOnFailedItems }
    }

    override fun onReconnect() {
        super.onReconnect()
        try {
            // Thrown exceptions are logged instead of propagated, so the base reconnect handling
            // already done above is unaffected.
            listener.onSyncActiveRoom()
        } catch (e: Exception) {
            Timber.wtf(e)
        }
    }

    override fun onClosed(code: Int, reason: String?) {
        super.onClosed(code, reason)
        tryAuthenticationError = false
        Timber.tag("rework-chat").v("onClosed!!!")
        listener.onDisconnected()
        // As after a failure, the next connection has to authenticate again.
        authOk = false
    }

    override fun onFailure(t: Throwable?, response: Response?): Boolean {
        super.onFailure(t, response)
        Timber.tag("rework-chat").w("network failed : response=$response, message=${t?.message}")
        t?.printStackTrace()

        listener.onDisconnected()
        // Any message sent from here on is queued until a new connection authenticates.
        authOk = false

        return false
    }

    override fun onClosing(code: Int, reason: String?) {
        super.onClosing(code, reason)
        // Sent when the server starts closing, so the client also stops instead of waiting on the
        // half-closed socket.
        wsClient.stopConnect(false)
    }

    override fun onMessage(text: String?) {
        super.onMessage(text)
        if (text == null) return
        // The packet type and its JSON body are split from the raw frame text. A frame with an
        // unrecognised type is logged and dropped.
        val command = ChatPacketType.of(text)
        if (command == null) {
            Timber.e("rework-chat", "Unknown command : $text")
            return
        }

        val (type, json) = command

        // An exception from any handler, including JSON parsing, is logged here rather than
        // escaping the socket callback.
        try {
            when (type) {
                ChatPacketType.Message -> onChatMessageReceived(json)
                ChatPacketType.Comment -> onChatCommentReceived(json)
                ChatPacketType.Reaction -> onChatReactionReceived(json)
                ChatPacketType.Error -> onChatErrorReceived(json)
                ChatPacketType.ChatRoom -> onChatRoomReceived(json)
                ChatPacketType.System -> onChatSystemReceived(json)
                ChatPacketType.Typing -> onChatTypingReceived(json)
                ChatPacketType.Success -> onChatResult(json)
                ChatPacketType.Read -> onRead(json)
            }
        } catch (e: Exception) {
            Timber.wtf(e)
        }
    }

    private fun onRead(json: String) {
        // A body that parses to null is ignored without notifying the listener, as in every
        // handler below.
        val read = moshi.adapter(ReworkChatRealtimeReadResponse::class.java).fromJson(json) ?: return
        listener.onChatReadReceived(read.toRealtime())
    }

    private fun onChatResult(json: String) {
        val re = moshi.adapter(ReworkChatSuccess::class.java).fromJson(json) ?: return

        // Only the auth acknowledgement changes state here. Success packets of other types are
        // parsed and ignored.
        if (re.type == "auth") {
            authOk = true
            // The flush runs only after authOk is set, so messages that sendMessage queues
            // meanwhile are kept behind the ones being retried.
            retrySendMessage()
        }
    }


    private fun onChatTypingReceived(json: String) {
        val typing = moshi.adapter(ReworkChatRealtimeTypingResponse::class.java).fromJson(json) ?: return
        listener.onChatTypingReceived(typing.toRealtime())
    }

    private fun onChatRoomReceived(json: String) {
        val room = moshi.adapter(ReworkChatRealtimeChatRoomResponse::class.java).fromJson(json) ?: return

        listener.onChatRoomReceived(room.toRealtime())
    }

    private fun onChatSystemReceived(json: String) {
        val message = moshi.adapter(ReworkChatRealtimeMessageResponse::class.java).fromJson(json) ?: return
        // System packets use the same model as normal messages but go to a separate listener
        // callback.
        listener.onSystemMessageReceived(message.toRemoteMessage(workspaceEmail))
    }

    private fun onChatReactionReceived(json: String) {
        val reaction = moshi.adapter(ReworkChatRealtimeReactionResponse::class.java).fromJson(json) ?: return
        listener.onReactionReceived(reaction.toRealtime(workspaceEmail))
    }

    private fun onChatCommentReceived(json: String) {
        val comment = moshi.adapter(ReworkChatCommentResponse::class.java).fromJson(json) ?: return
        // A comment without a room id is passed on with room id -1.
        listener.onCommentReceived(comment.toRemoteComment(comment.chatRoomId ?: -1L, workspaceEmail))
    }

    private fun onChatErrorReceived(json: String) {
        Timber.tag("rework-chat").w(json)

        val error = moshi.adapter(ReworkChatError::class.java).fromJson(json) ?: return
        val errorCode = error.code

        // Only codes 401 and 403 trigger a token refresh. Any other error code is only logged.
        if (errorCode == 401 || errorCode == 403) {
            try {
                val updater = NFALRefreshTokenUpdater(account, domainFactory.nfalManager, domainFactory)
                val newToken = updater.updateToken()
                if (newToken != null) {
                    // The new token is stored on the account's host auth, if present. No token
                    // frame is resent on this connection here.
                    account.hostAuthRecv?.nfalToken = newToken
                }
            } catch (e: Exception) {
                Timber.wtf(e)
            }
        }
    }

    private fun sendToken(): Boolean {
        // The token is sent as a plain "JWT:" prefixed frame, unlike chat messages, which use
        // their packet type key as the prefix.
        val auth = "JWT:${accessToken}"
        val ok = wsClient.sendMessage(auth, true)

        // A true result only means the frame was handed to the socket. Authentication is confirmed
        // later by onChatResult.
        if (ok) {
            Timber.tag("rework-chat").i("Connected!!!")
        } else {
            Timber.tag("rework-chat").i("Login failed ${account.emailAddress}")
        }

        return ok
    }



    private fun onChatMessageReceived(json: String) {
        val message = moshi.adapter(ReworkChatRealtimeMessageResponse::class.java).fromJson(json) ?: return
        listener.onMessageReceived(message.toRemoteMessage(workspaceEmail))
    }

    override fun onUnavailable() {
        Timber.tag("rework-chat").v("Network unavailable")
    }

    override fun onAvailable() {
        Timber.tag("rework-chat").i("Network available")
        // 네트워크가 연결되면서 reconnection
        // 연결된 채팅방의 변경사항을 체크.
        try {
            // The listener is asked to sync before resuming, and an exception from it skips the
            // resume below.
            listener.onSyncCurrentRooms("Network reconnected")

            // Passing true forces resumeConnect even if the socket still reports connected and
            // authenticated.
            resumeChat(true)
        } catch (e: Exception) {
            Timber.wtf(e)
        }
    }
}
