/*
 * of maps null or unknown codes to NoExist, e.g. 3 gives NoExist while 2 gives Pending.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * A member's standing in a room; [value] is the server's member status.
 */
enum class ChatMemberStatus(val value: Int) {
    NoExist(-1),
    Leave(0),
    Active(1),
    Pending(2);

    companion object {
        fun of(value: Int?): ChatMemberStatus = values().firstOrNull { it.value == value } ?: NoExist
    }
}
