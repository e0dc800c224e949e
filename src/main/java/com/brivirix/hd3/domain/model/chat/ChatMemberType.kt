/*
 * of matches server strings exactly; null or unrecognised strings, e.g. "admin", become Unknown.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * A member's role in a room; [value] is the server's member type.
 */
enum class ChatMemberType(val value: String) {
    Unknown(""),
    NotMember("not_member"),
    Owner("owner"),
    Member("member");

    companion object {
        fun of(value: String?): ChatMemberType = values().firstOrNull { it.value == value } ?: Unknown
    }
}
