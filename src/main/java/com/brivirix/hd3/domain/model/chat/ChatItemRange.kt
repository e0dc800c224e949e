/*
 * createDefault starts at an empty id and time 0 with hasPrevious true, so a fresh sync assumes
 * older items remain.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * Where a sync stands: [start] is the item it goes on from, [hasPrevious] whether older items may
 * remain on the server.
 */
data class ChatItemRange(val start: ChatItemPosition, val hasPrevious: Boolean) {
    companion object {
        fun createDefault(): ChatItemRange = ChatItemRange(ChatItemPosition("", 0L), true)
    }
}
