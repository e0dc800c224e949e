package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.model.chat.ChatNotificationType

/**
 * Wraps isForegroundRoom in a lambda so it can be passed as a function value.
 */
internal fun ReworkChatManagerImpl.foregroundRoomCheck()
        : (ChatNotificationType, Long, String?) -> Boolean {
    return {
        notificationType: ChatNotificationType, chatRoomId: Long, messageId: String? ->
        isForegroundRoom(notificationType, chatRoomId, messageId)
    }
}
