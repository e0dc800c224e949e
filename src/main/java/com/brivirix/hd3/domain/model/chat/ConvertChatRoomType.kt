/*
 * of returns DirectToChannel only for an old "dm" and a new "channel", and null otherwise; it
 * never returns None.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * The change of a room's type that a system message tells of.
 */
enum class ConvertChatRoomType {
    None,
    DirectToChannel;

    companion object {
        fun of(old: String, new: String): ConvertChatRoomType? =
            if (old == ChatRoomType.Direct.value && new == ChatRoomType.Channel.value) DirectToChannel else null
    }
}
