/*
 * A single constant, Chat, selects the chat-room parts of the app.
 */
package com.brivirix.hd3.domain.model

/**
 * The parts of the app that show chat rooms.
 */
enum class AppType {
    Chat,
}
