package com.brivirix.hd3.domain.manager

import com.brivirix.hd3.domain.model.chat.LinkPreviewUrl

/**
 * The app's link previews in chat messages.
 */
interface LinkPreviewManager {
    /**
     * The link of a chat message's HTML to show a preview of, or null when it has none.
     */
    fun findPreviewUrlByHtml(html: String): LinkPreviewUrl?
}
