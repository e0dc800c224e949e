/*
 * Runs the manager's room sync directly, with no delay or error handling.
 */
package com.brivirix.service.manager.chat

class OnSyncActiveRoomSyncRoom(private val manager: ReworkChatManagerImpl) {
    suspend fun execute() {
        manager.syncRoom()
    }
}
