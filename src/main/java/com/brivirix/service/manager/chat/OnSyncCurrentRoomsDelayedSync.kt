/*
 * Runs the manager's room sync after a suspending one-second delay.
 */
package com.brivirix.service.manager.chat

import kotlinx.coroutines.delay

class OnSyncCurrentRoomsDelayedSync(private val manager: ReworkChatManagerImpl) {
    suspend fun execute() {
        delay(1000)
        manager.syncRoom()
    }
}
