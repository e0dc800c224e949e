/*
 * Creates the message and comment stores, which take no arguments, and three browsable lists. Each
 * list gets the ChatAppManager it pages through, so a caller must already hold one, such as one
 * made by IChatAppFactory.
 */
package com.brivirix.hd3.domain.chat

import com.brivirix.hd3.domain.entity.ChatCommentEntity
import com.brivirix.hd3.domain.entity.ChatMessageEntity
import com.brivirix.hd3.domain.repository.ChatItemRepository

/**
 * Makes the app's chat item stores and the browsable lists, which page through [ChatAppManager].
 */
interface ChatRepoFactory {
    fun createChatMessageRepository(): ChatItemRepository<ChatMessageEntity>

    fun createChatCommentRepository(): ChatItemRepository<ChatCommentEntity>

    fun createBrowseCommentsRepository(chatAppManager: ChatAppManager): ChatBrowserRepository

    fun createBrowseMentionsRepository(chatAppManager: ChatAppManager): ChatBrowserRepository

    fun createChatSearchRepository(chatAppManager: ChatAppManager): ChatBrowserRepository
}
