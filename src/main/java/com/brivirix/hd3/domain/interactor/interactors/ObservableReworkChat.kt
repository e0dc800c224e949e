/*
 * Gives each chat watcher a change signal that carries no data: invoke emits Unit, and collectors
 * of observable receive it.
 */
package com.brivirix.hd3.domain.interactor.interactors

import com.brivirix.hd3.domain.entity.ChatParent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * A watcher of one kind of chat data ([broadcastType]) in the room [roomId]. Each invoke tells its
 * collectors that the data changed, so they read it again from the repository they were made with.
 */
abstract class ObservableReworkChat(val roomId: Long, val broadcastType: ChatBroadcastType, val parent: ChatParent?) {
    /**
     * With replay = 1, a collector that starts after an invoke still gets the last signal; with no
     * extra buffer, emit can wait on a slow collector.
     */
    private val changes = MutableSharedFlow<Unit>(replay = 1)

    val observable: SharedFlow<Unit> = changes.asSharedFlow()

    operator suspend fun invoke(params: Unit) {
        changes.emit(params)
    }
}
