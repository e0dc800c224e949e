/*
 * Tells callers whether finding a searched item needed server paging.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * Where a searched item was found: already stored, or stored by loading pages from the server.
 */
enum class ChatItemSource {
    Local,
    Remote,
}
