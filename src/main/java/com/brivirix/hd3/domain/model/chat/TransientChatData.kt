package com.brivirix.hd3.domain.model.chat

/**
 * A browsed or searched item with the room it is in and the comments shown with it.
 */
data class TransientChatData(
    val chatRoomId: Long,
    val displayName: String,
    val roomType: ChatRoomType,
    val accessRole: ChatRoomAccessRole,
    val primaryId: String,
    val commentCount: Int,
    val parent: TransientChatItem,
    val comments: List<TransientChatItem>,
    val transientType: TransientType,
    val hasMoreItems: Boolean,
)
