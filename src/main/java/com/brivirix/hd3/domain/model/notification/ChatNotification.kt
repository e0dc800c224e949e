package com.brivirix.hd3.domain.model.notification

/**
 * A room's push setting with the kinds it pushes and how the app notifies.
 */
data class ChatNotification(
    val status: ChatNotificationStatus,
    val attrs: List<ChatNotificationAttr>,
    val notification: Notification,
)
