/*
 * Exposes isForegroundRoom as a function value in two ways: an extension that returns a lambda
 * capturing the manager, and a class holding the manager. Both forward the notification type, room
 * id and optional message id unchanged.
 */
package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.model.chat.ChatNotificationType

internal fun ReworkChatManagerImpl.foregroundRoomCheck()
        : (ChatNotificationType, Long, String?) -> Boolean {
    return {
        notificationType: ChatNotificationType, chatRoomId: Long, messageId: String? ->
        isForegroundRoom(notificationType, chatRoomId, messageId)
    }
}

/**
 * Wraps isForegroundRoom as a function value for callers expecting (type, roomId,
 * parentMessageId) -> Boolean.
 */
class ForegroundRoomCheck(private val receiver: ReworkChatManagerImpl) : (ChatNotificationType, Long, String?) -> Boolean {
    override fun invoke(notificationType: ChatNotificationType, roomId: Long, parentMessageId: String?): Boolean {
        return receiver.isForegroundRoom(notificationType, roomId, parentMessageId)
    }
}
