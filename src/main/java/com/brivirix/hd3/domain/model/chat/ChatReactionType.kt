/*
 * of falls back to Text for any unknown code, e.g. 4 gives Text and 2 gives Emoji.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * What a reaction's data holds; [value] is the server's reaction type.
 */
enum class ChatReactionType(val value: Int) {
    Text(0),
    Event(1),
    Emoji(2),
    Emoticon(3);

    companion object {
        fun of(value: Int): ChatReactionType = values().firstOrNull { it.value == value } ?: Text
    }
}
