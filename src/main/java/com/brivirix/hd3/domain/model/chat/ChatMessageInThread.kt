package com.brivirix.hd3.domain.model.chat

/**
 * A message the user acts on in a room's thread, by its local raw id.
 */
data class ChatMessageInThread(val chatItemRawId: Long)
