package com.brivirix.hd3.domain.manager

import com.brivirix.hd3.domain.model.chat.MentionMember

/**
 * The app's @mention handling in chat messages.
 */
interface MentionManager {
    /**
     * [html] with the mentions of [mentions] marked up as the server expects them.
     */
    fun convertMentionText(html: String, mentions: List<MentionMember>): String
}
