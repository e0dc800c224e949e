/*
 * A reaction's type and optional data, without sender or status.
 */
package com.brivirix.hd3.domain.model.chat

data class ChatReactionInput(val type: ChatReactionType, val data: String?)
