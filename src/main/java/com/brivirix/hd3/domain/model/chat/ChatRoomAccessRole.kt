/*
 * ofOrNull returns null for unknown strings, while of defaults them to Owner, e.g. "public" gives
 * Owner.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * Who may join a room: its owner's invitees, or every member of the workspace.
 */
enum class ChatRoomAccessRole(val value: String) {
    Owner("owner"),
    AllMember("all_member");

    companion object {
        fun ofOrNull(value: String?): ChatRoomAccessRole? = values().firstOrNull { it.value == value }

        fun of(value: String?): ChatRoomAccessRole = ofOrNull(value) ?: Owner
    }
}
