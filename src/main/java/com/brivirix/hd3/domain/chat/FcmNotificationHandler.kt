/*
 * Declares the handler that shows one received push from its title, body, receipt time and data
 * map. Title, body and time may be null.
 */
package com.brivirix.hd3.domain.chat

import android.content.Context

/**
 * Shows a push message that arrived for it.
 */
interface FcmNotificationHandler {
    fun notificationChat(context: Context, title: String?, body: String?, receivedTime: Long?, data: Map<String, String>)
}
