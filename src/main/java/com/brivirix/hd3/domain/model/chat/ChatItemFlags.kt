/*
 * of returns null for null or unknown codes, so callers must handle an unknown state themselves.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * The state of a chat item on the server; [value] is its status code, equal to its ordinal.
 */
enum class ChatItemFlags(val value: Int) {
    Delete(0),
    Active(1);

    companion object {
        fun of(value: Int?): ChatItemFlags? = values().firstOrNull { it.value == value }
    }
}
