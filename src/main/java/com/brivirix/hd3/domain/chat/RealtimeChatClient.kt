/*
 * Declares the controls of the realtime connection, from opening and resuming it to closing and
 * destroying it. It also offers a state check and a suspending send, whose result tells whether
 * the message went out at once or was queued.
 */
package com.brivirix.hd3.domain.chat

import com.brivirix.hd3.domain.model.chat.ChatSocketMessage

/**
 * The realtime connection to the chat server.
 */
interface RealtimeChatClient {
    fun openChat()

    /**
     * Reconnects, unless the connection is up and authenticated and [reconnect] is false.
     */
    fun resumeChat(reconnect: Boolean)

    /**
     * Sends [message] at once, or queues it until the connection is authenticated; true when sent.
     */
    suspend fun sendMessage(message: ChatSocketMessage): Boolean

    fun isConnected(): Boolean

    fun closeChat()

    fun destroy()
}
