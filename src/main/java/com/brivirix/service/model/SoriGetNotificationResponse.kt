/*
 * Holds a single integer count of new notifications.
 */
package com.brivirix.service.model

data class SoriGetNotificationResponse(
    val nrOfNewNotifications: Int
)
