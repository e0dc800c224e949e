package com.brivirix.hd3.domain.entity

/**
 * The local row id of a chat item.
 */
data class ChatItemRawId(val id: Long)
