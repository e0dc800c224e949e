/*
 * Lets domain code clear the app's access-denied system notification.
 */
package com.brivirix.hd3.domain.manager

/**
 * The app's system notifications.
 */
interface NotificationManager {
    fun clearAccessDenied()
}
