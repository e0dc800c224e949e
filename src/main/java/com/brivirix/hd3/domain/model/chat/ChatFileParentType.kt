/*
 * of matches the server string exactly and returns null for anything else, including null.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * What a chat file was sent with; [value] is the server's attachment type.
 */
enum class ChatFileParentType(val value: String) {
    Message("message"),
    Comment("comment");

    companion object {
        fun of(value: String?): ChatFileParentType? = values().firstOrNull { it.value == value }
    }
}
