/*
 * Wraps one OkHttp websocket and its status for a single listener. Start, resume, stop and the
 * open, close and failure callbacks all lock the manager. The callbacks act only for the current
 * socket, so a replaced socket's events change nothing. A close or failure goes through
 * tryReconnect, which clears the socket and may schedule connect again on a daemon thread.
 */
package com.brivirix.service.api.websock

import com.brivirix.hd3.domain.manager.NetworkManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import timber.log.Timber

/**
 * One websocket to [wsUrl], whose events go to the [WsStatusListener]. With [needReconnect] a
 * socket that fails or that the server closes is opened again after a growing delay, while the
 * network is up; a stop by the user ends that.
 */
class WsManager private constructor(
    private val networkManager: NetworkManager,
    private val client: OkHttpClient,
    private val wsUrl: String,
    private val needReconnect: Boolean
) {
    /**
     * [CONNECTED], [CONNECTING] or [DISCONNECTED].
     */
    @Volatile
    var currentStatus: Int = DISCONNECTED
        /**
         * The status is set only under the manager's lock and is volatile, so sendMessage can read
         * it without locking.
         */
        private set

    private var webSocket: WebSocket? = null
    private var wsStatusListener: WsStatusListener? = null
    /**
     * Set by stopConnect(true) and cleared by both starts, and a scheduled reconnect checks it
     * again before it connects.
     */
    private var stoppedByUser = false
    /**
     * Counts reconnects since the last open, which resets it to 0, and it sets the next delay.
     */
    private var reconnectCount = 0
    private var reconnectTask: ScheduledFuture<*>? = null
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "ws-reconnect").apply { isDaemon = true } }

    fun setWsStatusListener(listener: WsStatusListener) {
        wsStatusListener = listener
    }

    @Synchronized
    fun startConnect() {
        stoppedByUser = false
        // connect does nothing unless the status is DISCONNECTED, so starting while a socket is
        // open or opening has no effect.
        connect()
    }

    /**
     * Drops the current socket, if any, and opens a new one.
     */
    @Synchronized
    fun resumeConnect() {
        stoppedByUser = false
        // The old socket is cancelled rather than closed, and the status is reset, so connect will
        // run. The old socket's failure callback then finds a different current socket and is
        // ignored.
        reconnectTask?.cancel(false)
        webSocket?.cancel()
        webSocket = null
        currentStatus = DISCONNECTED
        wsStatusListener?.onReconnect()
        connect()
    }

    /**
     * Closes the socket; [byUser] also keeps it from being opened again until the next start.
     */
    @Synchronized
    fun stopConnect(byUser: Boolean) {
        // A stop not made by the user leaves reconnecting on. The later close callback finds no
        // current socket, treats the ending one as current, and may schedule a reconnect.
        if (byUser) {
            stoppedByUser = true
            reconnectTask?.cancel(false)
        }
        webSocket?.close(NORMAL_CLOSURE, null)
        webSocket = null
        currentStatus = DISCONNECTED
    }

    /**
     * Sends [text] on an open socket; false when there is none or it did not take the frame.
     * [log] writes the frame to the log.
     */
    fun sendMessage(text: String, log: Boolean): Boolean {
        val socket = webSocket
        // The field is copied once, so the check and the send see the same socket.
        if (currentStatus != CONNECTED || socket == null) {
            return false
        }
        if (log) {
            Timber.tag("websocket").v("send %s", text)
        }
        // OkHttp's send gives false when the socket is closing or its outgoing queue is full, and
        // the text is then dropped.
        return socket.send(text)
    }

    @Synchronized
    private fun connect() {
        if (currentStatus != DISCONNECTED) {
            return
        }
        currentStatus = CONNECTING
        // The new socket is stored before any callback checks it, since the callbacks take the
        // same lock and wait for connect to return.
        webSocket = client.newWebSocket(Request.Builder().url(wsUrl).build(), SocketListener())
    }

    @Synchronized
    private fun tryReconnect(socket: WebSocket) {
        // Only the current socket's end is followed by a reconnect.
        if (socket != webSocket && webSocket != null) {
            return
        }
        // When no socket is current, as after stopConnect, the ending socket counts as current and
        // reaches this point.
        webSocket = null
        currentStatus = DISCONNECTED
        if (!needReconnect || stoppedByUser || !networkManager.networkConnected) {
            return
        }
        // The delay grows by one second per attempt, up to ten seconds. The first retry after an
        // open runs at once, the second waits 1000 ms, and the eleventh and later wait 10000 ms.
        val delay = minOf(reconnectCount++ * RECONNECT_STEP_MILLIS, MAX_RECONNECT_MILLIS)
        reconnectTask = scheduler.schedule({
            synchronized(this) {
                // Checked again under the lock, because a stop or a new connect may have run while
                // the task waited.
                if (!stoppedByUser && currentStatus == DISCONNECTED) {
                    wsStatusListener?.onReconnect()
                    connect()
                }
            }
        }, delay, TimeUnit.MILLISECONDS)
    }

    private inner class SocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@WsManager) {
                // Because synchronized is inline, this return leaves onOpen, so a stale socket's
                // open does not reach the listener either.
                if (webSocket != this@WsManager.webSocket) return
                currentStatus = CONNECTED
                reconnectCount = 0
            }
            wsStatusListener?.onOpen(response)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            wsStatusListener?.onMessage(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            wsStatusListener?.onMessage(bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            wsStatusListener?.onClosing(code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            wsStatusListener?.onClosed(code, reason)
            tryReconnect(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            wsStatusListener?.onFailure(t, response)
            tryReconnect(webSocket)
        }
    }

    class Builder(private val networkManager: NetworkManager) {
        private var client: OkHttpClient? = null
        private var needReconnect = false
        private var wsUrl: String? = null

        fun client(client: OkHttpClient): Builder = apply { this.client = client }

        fun needReconnect(needReconnect: Boolean): Builder = apply { this.needReconnect = needReconnect }

        fun wsUrl(wsUrl: String): Builder = apply { this.wsUrl = wsUrl }

        /**
         * build throws if wsUrl was never set. A missing client is replaced by a new default
         * OkHttpClient, and reconnecting stays off unless it was asked for.
         */
        fun build(): WsManager = WsManager(networkManager, client ?: OkHttpClient(), wsUrl!!, needReconnect)
    }

    companion object {
        const val CONNECTED = 1
        const val CONNECTING = 0
        const val DISCONNECTED = -1
        private const val NORMAL_CLOSURE = 1000
        private const val RECONNECT_STEP_MILLIS = 1000L
        private const val MAX_RECONNECT_MILLIS = 10_000L
    }
}
