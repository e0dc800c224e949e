package com.brivirix.hd3.domain.chat

import com.brivirix.hd3.domain.repository.ChatBrowserRepository

/**
 * The chat of the workspace, as the app uses it.
 */
interface ChatAppManager {
    val isSupport: Boolean

    val browseCommentsRepository: ChatBrowserRepository

    val browseMentionsRepository: ChatBrowserRepository

    val chatSearchRepository: ChatBrowserRepository

    fun clearData()
}
