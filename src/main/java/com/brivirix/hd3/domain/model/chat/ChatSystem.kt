package com.brivirix.hd3.domain.model.chat

/**
 * What a system message tells: [who] did [type] to the members [emails].
 */
data class ChatSystem(
    val type: ChatSystemType,
    val who: String?,
    val emails: List<String>,
    val changes: ChatSystemChange?,
)
