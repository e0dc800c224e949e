/*
 * Declares one store for either chat messages or comments, typed by the entity it returns. A
 * message the user writes goes in through insertPendingChatItem and is addressed by its client id
 * while it is sent. During that time it can be marked as failed or as pending again, until
 * updatePendingChatItem puts the server's item in its place. Items from the server are addressed
 * by raw id or server id instead, and they arrive through the insert, update and sync calls.
 */
package com.brivirix.hd3.domain.repository

import com.brivirix.hd3.domain.entity.ChatItemEntity
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.model.chat.ChatItemFlags
import com.brivirix.hd3.domain.model.chat.ChatItemParentType
import com.brivirix.hd3.domain.model.chat.ChatParentMetaData
import com.brivirix.hd3.domain.model.chat.ChatReaction
import com.brivirix.hd3.domain.model.chat.ChatRemoteFile
import com.brivirix.hd3.domain.model.chat.ChatRemoteItem
import com.brivirix.hd3.domain.model.chat.LinkPreviewUrl
import com.brivirix.hd3.domain.model.chat.MessageWithMentions

/**
 * The app's store of messages or of comments. Items the user writes are stored pending under a
 * client id until the server's copy replaces them.
 */
interface ChatItemRepository<T : ChatItemEntity> {
    /**
     * Java callers must pass every argument, including the defaulted flags, because the defaults
     * are not overloaded for Java.
     */
    fun findChatItemByRawId(rawId: Long, includesNonValid: Boolean = false): T?

    fun findChatItemByServerId(serverId: String, includesNonValid: Boolean = false, withProperties: Boolean = false): T?

    fun findChatItemByClientId(chatRoomId: Long, clientId: String): T?

    /**
     * The room's newest item.
     */
    fun latestChatItem(chatRoomId: Long): T?

    fun insertOrUpdateChatItem(accountId: Long, chatRoomId: Long, item: ChatRemoteItem)

    /**
     * Unlike insertOrUpdateChatItem, takes no account id, only the room and the remote item.
     */
    fun updateChatItem(chatRoomId: Long, item: ChatRemoteItem)

    fun updateChatItemFlag(rawId: Long, flag: ChatItemFlags)

    fun updateReactions(rawId: Long, reactions: List<ChatReaction>)

    fun deleteChatItem(rawId: Long)

    fun deleteDraftChatItem(chatParent: ChatParent)

    /**
     * Stores what the user wrote as pending and returns its new client id.
     */
    fun insertPendingChatItem(
        chatParent: ChatParent,
        writer: String,
        message: MessageWithMentions,
        linkPreviewUrl: LinkPreviewUrl?,
        chatFiles: List<ChatRemoteFile>,
        replyChatItem: ChatItemEntity?
    ): String

    /**
     * Replaces the pending item [clientId] with the server's [item].
     */
    fun updatePendingChatItem(clientId: String, item: ChatRemoteItem)

    /**
     * Both send-state calls are keyed by the client id that insertPendingChatItem returned.
     */
    fun updateSendFailed(clientId: String)

    fun updateSendPending(clientId: String)

    fun editChatItem(chatItem: ChatItemEntity, content: String, files: List<ChatRemoteFile>)

    /**
     * Stores a synced page of [chatParent]'s items; true when anything changed.
     */
    fun syncItems(accountId: Long, chatSyncKey: Long, chatParent: ChatParent, chatRemoteItems: List<ChatRemoteItem>): Boolean

    fun syncChangedItems(accountId: Long, chatSyncKey: Long, chatParent: ChatParent, chatRemoteItems: List<ChatRemoteItem>): Boolean

    /**
     * Resolves a parent's id and type to the local id of its room, or to null.
     */
    fun findChatRoomIdByChatParent(parentId: String, parentType: ChatItemParentType): Long?

    fun getChatParentOfComment(chatRoomId: Long, parentType: ChatItemParentType, parentId: String): ChatParent?

    fun updateChatParentOfCommentMetaData(rawId: Long, parentType: ChatItemParentType, metaData: ChatParentMetaData)

    fun clearDeleteChatMessage()

    fun clearPendingItem()
}
