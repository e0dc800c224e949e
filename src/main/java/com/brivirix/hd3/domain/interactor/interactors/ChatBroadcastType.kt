/*
 * Names the kind of chat data each ObservableReworkChat subclass passes to its base.
 */
package com.brivirix.hd3.domain.interactor.interactors

/**
 * What a chat observer watches.
 */
enum class ChatBroadcastType {
    Message,
    Comment,
    ParentMessage,
    ChatRoom,
    ChatRoomChange,
    Channel,
    Member,
    Read,
    Typing,
}
