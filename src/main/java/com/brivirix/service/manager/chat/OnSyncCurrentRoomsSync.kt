/*
 * Waits one second, emits Connected, syncs the given rooms through the listener, then runs the
 * manager's room sync.
 */
package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.interactor.interactors.ObservableReworkChat
import com.brivirix.hd3.domain.model.chat.ChatState
import kotlinx.coroutines.delay
import timber.log.Timber

class OnSyncCurrentRoomsSync(
    private val manager: ReworkChatManagerImpl,
    private val parent: ReworkChatRealtimeListener,
    private val list: List<ObservableReworkChat>
) {
    suspend fun execute() {
        delay(1000)
        manager.chatState.emit(ChatState.Connected)
        parent.syncCurrentRoom(list)

        // Room sync failures are only logged, and Connected has already been emitted by then.
        try {
            manager.syncRoom()
        } catch (e: Exception) {
            Timber.wtf(e)
        }
    }
}
