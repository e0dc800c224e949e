/*
 * of matches the server type exactly and otherwise returns the caller's default, which is Message
 * unless given; e.g. "poll" gives Message.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * The kind of a chat item; [value] is the server's `type`.
 */
enum class ChatItemType(val value: String) {
    Message("message"),
    Comment("comment"),
    File("file"),
    System("system");

    companion object {
        fun of(value: String?, default: ChatItemType = Message): ChatItemType =
            values().firstOrNull { it.value == value } ?: default
    }
}
