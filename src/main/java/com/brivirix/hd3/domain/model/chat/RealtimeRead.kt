package com.brivirix.hd3.domain.model.chat

/**
 * [who] has read [chatRoomId] up to [messageId].
 */
data class RealtimeRead(val chatRoomId: Long, val messageId: String, val who: String)
