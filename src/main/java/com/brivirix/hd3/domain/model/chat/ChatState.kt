/*
 * A single constant, Connected, describes the realtime chat's state.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * The state of the realtime chat.
 */
enum class ChatState {
    Connected,
}
