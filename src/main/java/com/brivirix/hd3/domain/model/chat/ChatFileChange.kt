package com.brivirix.hd3.domain.model.chat

/**
 * A file that a system message says changed.
 */
data class ChatFileChange(val name: String, val digest: String, val dimension: String?, val updatedTime: Long)
