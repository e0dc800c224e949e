/*
 * Builds ChatItemNotification objects in two ways: from a push's object type, comment id and
 * reaction type, or from a ChatParent. The ChatParent form returns null when nothing is shown.
 * Both take an isForeground callback of notification type, a Long id and an optional String, which
 * tells whether the room or thread is on screen.
 */
package com.brivirix.hd3.domain.chat

import android.content.Context
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.model.chat.ChatNotificationType

/**
 * Makes the app's chat notifications.
 */
interface ChatNotificationFactory {
    /**
     * Takes the raw push data map, the same shape that notificationItem receives.
     */
    fun showSoriNotification(context: Context, data: Map<String, String>)

    /**
     * The notification of a pushed item; [isForeground] tells whether its room or comment thread
     * is on screen.
     */
    fun createNotification(
        context: Context,
        objectType: String?,
        commentId: String?,
        reactionType: String?,
        isForeground: (ChatNotificationType, Long, String?) -> Boolean
    ): ChatItemNotification

    /**
     * The notification shown for [chatParent], or null when there is none.
     */
    fun createNotification(
        context: Context,
        chatParent: ChatParent,
        isForeground: (ChatNotificationType, Long, String?) -> Boolean
    ): ChatItemNotification?
}
