/*
 * Each subtype fixes its packet type and writes its own JSON body with toJson.
 */
package com.brivirix.hd3.domain.model.chat

import org.json.JSONObject

/**
 * A frame the client sends on the realtime connection.
 */
sealed class ChatSocketMessage(val type: ChatPacketType) {
    abstract fun toJson(): String

    /**
     * The user has read [chatRoomId] up to [chatMessageId].
     */
    data class ReadMessage(val chatRoomId: Long, val chatMessageId: String) : ChatSocketMessage(ChatPacketType.Read) {
        /**
         * e.g. room 7 and message m1 give {"chat_room_id":7,"message_id":"m1"}.
         */
        override fun toJson(): String =
            JSONObject().put("chat_room_id", chatRoomId).put("message_id", chatMessageId).toString()
    }
}
