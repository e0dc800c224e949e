package com.brivirix.hd3.domain.model.chat

/**
 * The item a chat file was sent with.
 */
data class ChatFileParent(val id: Long, val type: ChatFileParentType, val objectId: String?)
