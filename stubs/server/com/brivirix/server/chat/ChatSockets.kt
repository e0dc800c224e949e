// Stand-in for the chat server's websocket `api/chat/open/{workspaceId}/{email}` (part of the chat
// stand-in server): the first frame must be `JWT:<token>` with a token issued to {email}, answered
// `success:{"type":"auth"}` or an error frame and a close; then frames `<key>:<json>` go both ways.
package com.brivirix.server.chat

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

internal class ChatSockets(private val server: ChatServer) {
    private val sessions = HashMap<String, MutableList<WebSocket>>()

    fun open(email: String): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        private var authenticated = false

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!authenticated) {
                val token = text.removePrefix("JWT:")
                if (text.startsWith("JWT:") && server.accepts(token, email)) {
                    authenticated = true
                    synchronized(sessions) { sessions.getOrPut(email) { mutableListOf() } += webSocket }
                    webSocket.send("success:" + JSONObject().put("type", "auth"))
                } else {
                    webSocket.send("error:" + JSONObject().put("type", "auth").put("message", "invalid token").put("code", 401))
                    webSocket.close(CLOSE_POLICY, "unauthorized")
                }
                return
            }
            val index = text.indexOf(':')
            if (index < 0) return
            val key = text.substring(0, index)
            server.onFrame(email, key, JSONObject(text.substring(index + 1)))
            webSocket.send("success:" + JSONObject().put("type", key))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            remove(email, webSocket)
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            remove(email, webSocket)
        }
    })

    private fun remove(email: String, webSocket: WebSocket) {
        synchronized(sessions) { sessions[email]?.remove(webSocket) }
    }

    /**
     * Sends the frame `<key>:<json>` to every authenticated socket of [emails].
     */
    fun send(emails: Collection<String>, key: String, json: JSONObject) {
        val sockets = synchronized(sessions) { emails.flatMap { sessions[it].orEmpty().toList() } }
        sockets.forEach { it.send("$key:$json") }
    }

    fun isOpen(email: String): Boolean = synchronized(sessions) { !sessions[email].isNullOrEmpty() }

    /**
     * Closes [email]'s sockets from the server side.
     */
    fun close(email: String) {
        val sockets = synchronized(sessions) { sessions.remove(email).orEmpty() }
        sockets.forEach { it.close(CLOSE_GOING_AWAY, "server closed") }
    }

    private companion object {
        const val CLOSE_POLICY = 1008
        const val CLOSE_GOING_AWAY = 1001
    }
}
