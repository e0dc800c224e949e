/*
 * Carries a realtime typing event: the room and who is typing.
 */
package com.brivirix.hd3.domain.model.chat

data class RealtimeTyping(val chatRoomId: Long, val who: String)
