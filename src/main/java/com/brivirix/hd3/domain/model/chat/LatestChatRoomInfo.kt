package com.brivirix.hd3.domain.model.chat

/**
 * The most recently updated stored room, from which the room list is synced.
 */
data class LatestChatRoomInfo(val latestChatRoomId: Long, val latestChatRoomUpdatedAt: Long)
