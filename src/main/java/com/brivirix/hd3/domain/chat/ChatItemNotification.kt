/*
 * Declares one notification object that either shows the item carried in a push payload's string
 * map or clears what was shown for a ChatParent.
 */
package com.brivirix.hd3.domain.chat

import com.brivirix.hd3.domain.entity.ChatParent

/**
 * A chat notification of the app: shows the item of a push, or clears what was shown for a parent.
 */
interface ChatItemNotification {
    fun notificationItem(data: Map<String, String>)

    fun clearNotifications(chatParent: ChatParent)
}
