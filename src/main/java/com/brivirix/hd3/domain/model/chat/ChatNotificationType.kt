/*
 * Whether a chat notification concerns a message or a comment.
 */
package com.brivirix.hd3.domain.model.chat

enum class ChatNotificationType {
    Message,
    Comment,
}
