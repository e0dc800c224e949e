package com.brivirix.hd3.domain.model.chat

/**
 * A member's reaction to an item; [mine] when it is the user's own.
 */
data class ChatReaction(
    val email: String,
    val type: ChatReactionType,
    val data: String?,
    val status: ChatItemFlags?,
    val mine: Boolean,
)
