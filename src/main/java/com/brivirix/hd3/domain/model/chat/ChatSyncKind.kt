/*
 * value names, in lowercase, which item kind a sync fetches.
 */
package com.brivirix.hd3.domain.model.chat

enum class ChatSyncKind(val value: String) {
    Message("message"),
    Comment("comment"),
}
