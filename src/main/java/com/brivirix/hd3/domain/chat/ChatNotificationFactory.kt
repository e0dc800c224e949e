package com.brivirix.hd3.domain.chat

import android.content.Context

/**
 * Makes the app's chat notifications.
 */
interface ChatNotificationFactory {
    fun showSoriNotification(context: Context, data: Map<String, String>)
}
