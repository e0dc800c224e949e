package com.brivirix.hd3.domain.model.chat

/**
 * An item in the order of a sync: its server id and the time the sync sorts by.
 */
data class ChatItemPosition(val id: String, val timeStamp: Long)
