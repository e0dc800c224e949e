/*
 * A new-chat notification is keyed by the chat's server id string.
 */
package com.brivirix.hd3.domain.manager

/**
 * Shows the app's notifications.
 */
interface AppNotificationManager {
    fun notifyNewChat(serverId: String, isComment: Boolean = false)
}
