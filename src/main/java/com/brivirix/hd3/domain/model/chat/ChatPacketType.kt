/*
 * of splits incoming frames; a key must match the whole prefix before the colon exactly.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * The kinds of realtime frames, written `<key>:<json>`.
 */
enum class ChatPacketType(val key: String) {
    Message("message"),
    Comment("comment"),
    Reaction("reaction"),
    Error("error"),
    ChatRoom("chat_room"),
    System("system"),
    Typing("typing"),
    Success("success"),
    Read("read");

    companion object {
        /**
         * The type and JSON of a frame, split at its first ':'; null for an unknown key.
         */
        fun of(text: String): Pair<ChatPacketType, String>? {
            val index = text.indexOf(':')
            // A frame without a colon is rejected.
            if (index < 0) return null
            val type = values().firstOrNull { it.key == text.substring(0, index) } ?: return null
            // Only the first colon splits the frame, so colons inside the JSON survive, e.g.
            // read:{"a":1} gives Read and {"a":1}.
            return type to text.substring(index + 1)
        }
    }
}
