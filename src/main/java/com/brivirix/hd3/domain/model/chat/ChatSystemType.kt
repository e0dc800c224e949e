/*
 * isMemberChanged is true only for Add, Enter and Leave. of matches server strings exactly and
 * maps null or unknown ones to Unknown, e.g. "kick" gives Unknown.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * What a system message tells of; [value] is the server's system type.
 */
enum class ChatSystemType(val value: String) {
    Add("invite"),
    Enter("enter"),
    Leave("leave"),
    UpdateChatRoom("update_chat_room"),
    UpdateFile("update_file"),
    ConvertChatRoom("convert_chat_room"),
    Unknown("");

    fun isMemberChanged(): Boolean = this == Add || this == Enter || this == Leave

    companion object {
        fun of(value: String?): ChatSystemType = values().firstOrNull { it.value == value } ?: Unknown
    }
}
