/*
 * of matches the server type exactly and falls back to Direct, e.g. "group" gives Direct. Calendar
 * rooms come only from an exact "calendar" value.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * The kind of a room; [value] is the server's room type.
 */
enum class ChatRoomType(val value: String) {
    Direct("dm"),
    Channel("channel"),
    Calendar("calendar");

    companion object {
        /**
         * The type the server names for a room of [memberCount] members; one the app does not know
         * is read as a direct conversation.
         */
        fun of(value: String?, memberCount: Int): ChatRoomType = values().firstOrNull { it.value == value } ?: Direct
    }
}
