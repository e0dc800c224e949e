/*
 * A single constant names the chat service a manager works for.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * The chat service a manager serves.
 */
enum class ChatApp {
    ReworkApp,
}
