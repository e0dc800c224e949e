package com.brivirix.hd3.domain.model.chat

/**
 * The first message of a Sori room, as its sender wrote it.
 */
data class SoriMessage(val senderEmail: String, val clearText: String)
