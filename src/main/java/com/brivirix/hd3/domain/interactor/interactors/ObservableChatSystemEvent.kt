/*
 * Sends each event to the collectors active at that moment; nothing is replayed, so a collector
 * that starts later misses earlier events.
 */
package com.brivirix.hd3.domain.interactor.interactors

import com.brivirix.hd3.domain.model.chat.ChatSystemEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Tells its collectors of chat events such as a change of members.
 */
class ObservableChatSystemEvent {
    /**
     * Up to 16 events are buffered for slow collectors before emit suspends; with no collectors,
     * an event is dropped.
     */
    private val events = MutableSharedFlow<ChatSystemEvent>(extraBufferCapacity = 16)

    val observable: SharedFlow<ChatSystemEvent> = events.asSharedFlow()

    suspend operator fun invoke(event: ChatSystemEvent) {
        events.emit(event)
    }
}
