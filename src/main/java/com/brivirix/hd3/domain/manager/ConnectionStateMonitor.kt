/*
 * startMonitor begins watching and closeMonitor ends it; Callback receives onAvailable and
 * onUnavailable.
 */
package com.brivirix.hd3.domain.manager

/**
 * Watches the device's network and tells its [Callback] when it comes and goes.
 */
interface ConnectionStateMonitor {
    fun startMonitor()

    fun closeMonitor()

    interface Callback {
        fun onAvailable()

        fun onUnavailable()
    }
}
