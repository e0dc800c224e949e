package com.brivirix.hd3.domain.model.chat

/**
 * What a room list shows of a room's last message.
 */
data class LastMessageSnippet(
    val snippet: String,
    val attachmentCount: Int,
    val kind: ChatItemType,
    val systemType: ChatSystemType?,
    val who: ChatUser?,
    val changes: ChatSystemChange?,
    val names: List<String>?,
    val deleted: Boolean,
    val mentions: List<MentionMember>?,
)
