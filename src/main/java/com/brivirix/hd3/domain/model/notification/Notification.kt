/*
 * Holds the sound and vibration switches for notifications.
 */
package com.brivirix.hd3.domain.model.notification

/**
 * How the app notifies: with sound and vibration unless set otherwise.
 */
data class Notification(val sound: Boolean, val vibrate: Boolean) {
    companion object {
        /**
         * Both true, the default when nothing has been set.
         */
        fun createEmpty(): Notification = Notification(sound = true, vibrate = true)
    }
}
