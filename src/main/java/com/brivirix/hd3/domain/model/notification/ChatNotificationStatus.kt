/*
 * toStatus in ChatNotificationAttr.kt derives this value from a list of kinds.
 */
package com.brivirix.hd3.domain.model.notification

/**
 * A room's push setting: all kinds, some kinds ([ChatNotificationAttr]) or none.
 */
enum class ChatNotificationStatus {
    On,
    Custom,
    Off,
}
