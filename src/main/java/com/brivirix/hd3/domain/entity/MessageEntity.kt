package com.brivirix.hd3.domain.entity

/**
 * A stored mail message; [serverMessageId] is its Internet message id.
 */
data class MessageEntity(val serverMessageId: String?)
