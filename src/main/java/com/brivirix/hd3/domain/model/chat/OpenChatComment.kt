package com.brivirix.hd3.domain.model.chat

/**
 * An e-mail to comment on in a room.
 */
data class OpenChatComment(val internetMessageId: String, val primaryId: String, val createTime: Long)
