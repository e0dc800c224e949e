/*
 * of maps a server number to a constant; null or unknown numbers fall back to Other, e.g. 1 gives
 * Focused.
 */
package com.brivirix.hd3.domain.model

/**
 * Whether mail from a sender goes to the focused inbox, as the server numbers it.
 */
enum class FocusedInbox(val value: Int) {
    Other(0),
    Focused(1);

    companion object {
        fun of(value: Int?): FocusedInbox = values().firstOrNull { it.value == value } ?: Other
    }
}
