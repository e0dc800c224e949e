package com.brivirix.hd3.domain.model.chat

/**
 * A room change pushed on the realtime connection; a null field did not change.
 */
data class RealtimeChatRoom(val chatRoomId: Long, val unreadFlags: Boolean?, val archive: Boolean?)
