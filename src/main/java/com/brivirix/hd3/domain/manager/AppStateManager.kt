/*
 * Pushes sync failures to observers through a single raise call.
 */
package com.brivirix.hd3.domain.manager

/**
 * The app's state that screens observe.
 */
interface AppStateManager {
    fun raiseSyncError(error: SyncError)
}
