/*
 * of falls back to Message for null or unknown server types. toBroadcastType wakes comment
 * observers only for Comment, so Message and Email both notify message observers.
 */
package com.brivirix.hd3.domain.model.chat

import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType

/**
 * What a comment or reaction belongs to; [value] is the server's object type.
 */
enum class ChatItemParentType(val value: String) {
    Message("message"),
    Email("email"),
    Comment("comment");

    /**
     * The observers to wake when an item of this type changes.
     */
    fun toBroadcastType(): ChatBroadcastType = if (this == Comment) ChatBroadcastType.Comment else ChatBroadcastType.Message

    companion object {
        fun of(value: String?): ChatItemParentType = values().firstOrNull { it.value == value } ?: Message
    }
}
