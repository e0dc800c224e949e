package com.brivirix.hd3.domain.model.chat

/**
 * The room settings a system message says changed; [archive] is 1 when the room was archived.
 */
data class ChatSystemChange(
    val title: ChatHistoryString?,
    val description: ChatHistoryString?,
    val archive: Int,
    val accessRole: ChatRoomAccessRole?,
    val primaryId: ChatHistoryString?,
    val files: List<ChatFileChange>?,
    val type: ConvertChatRoomType,
)
