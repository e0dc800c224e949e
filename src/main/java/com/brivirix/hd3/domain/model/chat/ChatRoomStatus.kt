/*
 * of treats null and unknown codes as Active, so only 0 marks a room Inactive.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * Whether a room is in use; [value] is the server's room status.
 */
enum class ChatRoomStatus(val value: Int) {
    Inactive(0),
    Active(1);

    companion object {
        fun of(value: Int?): ChatRoomStatus = values().firstOrNull { it.value == value } ?: Active
    }
}
