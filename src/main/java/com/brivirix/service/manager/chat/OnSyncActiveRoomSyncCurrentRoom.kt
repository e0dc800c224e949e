/*
 * Keeps only the manager's chat entries whose room id is in activeChatRooms and passes them to the
 * listener's current-room sync.
 */
package com.brivirix.service.manager.chat

import okhttp3.internal.toImmutableList

class OnSyncActiveRoomSyncCurrentRoom(
    private val manager: ReworkChatManagerImpl,
    private val parent: ReworkChatRealtimeListener,
    private val activeChatRooms: List<Long>
) {
    suspend fun execute() {
        val list = manager.observableChatList.toImmutableList()
            .filterNotNull()
            .filter {
                // An empty activeChatRooms sends an empty list.
                activeChatRooms.contains(it.roomId)
            }
        parent.syncCurrentRoom(list)

    }
}
