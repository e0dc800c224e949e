/*
 * Maps a chosen list of push kinds to a status.
 */
package com.brivirix.hd3.domain.model.notification

/**
 * A kind of chat push.
 */
enum class ChatNotificationAttr {
    Message,
    Mention,
    Reaction,
}

/**
 * On for every kind, Off for none, Custom for some.
 */
fun List<ChatNotificationAttr>.toStatus(): ChatNotificationStatus = when {
    // Checked before emptiness. Duplicates don't count, so [Message, Message] is Custom, while all
    // three in any order, even repeated, is On.
    containsAll(ChatNotificationAttr.values().toList()) -> ChatNotificationStatus.On
    isEmpty() -> ChatNotificationStatus.Off
    else -> ChatNotificationStatus.Custom
}
