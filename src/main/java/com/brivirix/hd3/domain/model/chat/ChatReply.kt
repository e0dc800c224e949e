package com.brivirix.hd3.domain.model.chat

/**
 * The item a message or comment replies to.
 */
data class ChatReply(
    val chatItemServerId: String,
    val displayName: String,
    val sender: String,
    val content: String,
    val attachmentNames: String?,
)
