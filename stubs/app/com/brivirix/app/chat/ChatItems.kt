// Stand-in for the app's message and comment stores (its chat database), kept in memory: items by
// local raw id with their server state, and the rows the user wrote that the server has not yet
// confirmed, with the members this library calls.
package com.brivirix.app.chat

import com.brivirix.hd3.domain.entity.ChatCommentEntity
import com.brivirix.hd3.domain.entity.ChatFileEntity
import com.brivirix.hd3.domain.entity.ChatItemEntity
import com.brivirix.hd3.domain.entity.ChatMessageEntity
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.entity.toChatReply
import com.brivirix.hd3.domain.model.chat.ChatItemFlags
import com.brivirix.hd3.domain.model.chat.ChatItemParentType
import com.brivirix.hd3.domain.model.chat.ChatItemType
import com.brivirix.hd3.domain.model.chat.ChatParentMetaData
import com.brivirix.hd3.domain.model.chat.ChatReaction
import com.brivirix.hd3.domain.model.chat.ChatRemoteComment
import com.brivirix.hd3.domain.model.chat.ChatRemoteFile
import com.brivirix.hd3.domain.model.chat.ChatRemoteItem
import com.brivirix.hd3.domain.model.chat.ChatRemoteMessage
import com.brivirix.hd3.domain.model.chat.ChatReply
import com.brivirix.hd3.domain.model.chat.LinkPreviewUrl
import com.brivirix.hd3.domain.model.chat.MessageWithMentions
import com.brivirix.hd3.domain.repository.ChatItemRepository
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

fun ChatRemoteFile.toEntity() = ChatFileEntity(key, fileName, fileSize, fileType, dimension, verify, fileLink, storageProvider)

abstract class InMemoryChatItemRepository<T : ChatItemEntity> : ChatItemRepository<T> {
    /** raw id to item */
    val items = ConcurrentHashMap<Long, T>()
    val flags = ConcurrentHashMap<Long, ChatItemFlags>()

    /** raw id of a row the user wrote that the server has not confirmed, to whether sending failed */
    val unsent = ConcurrentHashMap<Long, Boolean>()
    private val rawIds = AtomicLong()

    protected abstract fun fromRemote(rawId: Long, accountId: Long, chatRoomId: Long, item: ChatRemoteItem, old: T?): T

    protected abstract fun written(rawId: Long, parent: ChatParent, writer: String, clientId: String, message: MessageWithMentions,
                                   files: List<ChatFileEntity>, reply: ChatReply?): T

    protected abstract fun T.changed(content: String = this.content, files: List<ChatFileEntity>? = this.files,
                                     reactions: List<ChatReaction> = this.reactions, metaData: ChatParentMetaData? = this.metaData): T

    private fun valid(item: T) = flags[item.rawId] != ChatItemFlags.Delete

    override fun findChatItemByRawId(rawId: Long, includesNonValid: Boolean): T? = items[rawId]?.takeIf { includesNonValid || valid(it) }

    override fun findChatItemByServerId(serverId: String, includesNonValid: Boolean, withProperties: Boolean): T? =
        items.values.firstOrNull { it.serverId == serverId && serverId.isNotEmpty() && (includesNonValid || valid(it)) }

    override fun findChatItemByClientId(chatRoomId: Long, clientId: String): T? =
        items.values.firstOrNull { it.chatRoomId == chatRoomId && it.contentId == clientId }

    override fun latestChatItem(chatRoomId: Long): T? = items.values.filter { it.chatRoomId == chatRoomId && valid(it) }.maxByOrNull { it.createTime }

    /**
     * Stores [item] over its stored copy, found by server id or by the client id it was written
     * with; true when anything changed.
     */
    private fun upsert(accountId: Long, chatRoomId: Long, item: ChatRemoteItem): Boolean {
        val clientId = (item as? ChatRemoteMessage)?.clientId ?: (item as? ChatRemoteComment)?.clientId
        val old = findChatItemByServerId(item.serverId, true)
            ?: clientId?.takeIf { it.isNotEmpty() }?.let { findChatItemByClientId(chatRoomId, it) }
        val rawId = old?.rawId ?: rawIds.incrementAndGet()
        val stored = fromRemote(rawId, old?.accountKey ?: accountId, chatRoomId, item, old)
        val flag = item.status ?: ChatItemFlags.Active
        val changed = stored != old || flags[rawId] != flag || unsent.containsKey(rawId)
        items[rawId] = stored
        flags[rawId] = flag
        unsent.remove(rawId)
        return changed
    }

    override fun insertOrUpdateChatItem(accountId: Long, chatRoomId: Long, item: ChatRemoteItem) {
        upsert(accountId, chatRoomId, item)
    }

    override fun updateChatItem(chatRoomId: Long, item: ChatRemoteItem) {
        val old = findChatItemByServerId(item.serverId, true) ?: return
        upsert(old.accountKey, chatRoomId, item)
    }

    override fun updateChatItemFlag(rawId: Long, flag: ChatItemFlags) {
        flags[rawId] = flag
    }

    override fun updateReactions(rawId: Long, reactions: List<ChatReaction>) {
        items.computeIfPresent(rawId) { _, item -> item.changed(reactions = reactions) }
    }

    override fun deleteChatItem(rawId: Long) {
        items.remove(rawId)
        flags.remove(rawId)
        unsent.remove(rawId)
    }

    /** Drafts are the app's screens' own; none are kept here. */
    override fun deleteDraftChatItem(chatParent: ChatParent) {}

    override fun insertPendingChatItem(chatParent: ChatParent, writer: String, message: MessageWithMentions, linkPreviewUrl: LinkPreviewUrl?,
                                       chatFiles: List<ChatRemoteFile>, replyChatItem: ChatItemEntity?): String {
        val clientId = UUID.randomUUID().toString()
        val rawId = rawIds.incrementAndGet()
        val reply = (replyChatItem as? ChatMessageEntity)?.toChatReply() ?: (replyChatItem as? ChatCommentEntity)?.toChatReply()
        items[rawId] = written(rawId, chatParent, writer, clientId, message, chatFiles.map { it.toEntity() }, reply)
        unsent[rawId] = false
        return clientId
    }

    private fun byClientId(clientId: String) = items.values.firstOrNull { it.contentId == clientId }

    override fun updatePendingChatItem(clientId: String, item: ChatRemoteItem) {
        val old = byClientId(clientId) ?: return
        upsert(old.accountKey, old.chatRoomId, item)
    }

    override fun updateSendFailed(clientId: String) {
        byClientId(clientId)?.let { unsent[it.rawId] = true }
    }

    override fun updateSendPending(clientId: String) {
        byClientId(clientId)?.let { unsent[it.rawId] = false }
    }

    override fun editChatItem(chatItem: ChatItemEntity, content: String, files: List<ChatRemoteFile>) {
        items.computeIfPresent(chatItem.rawId) { _, item -> item.changed(content = content, files = files.map { it.toEntity() }) }
        unsent.remove(chatItem.rawId)
    }

    override fun syncItems(accountId: Long, chatSyncKey: Long, chatParent: ChatParent, chatRemoteItems: List<ChatRemoteItem>): Boolean =
        chatRemoteItems.map { upsert(accountId, chatSyncKey, it) }.any { it }

    override fun syncChangedItems(accountId: Long, chatSyncKey: Long, chatParent: ChatParent, chatRemoteItems: List<ChatRemoteItem>): Boolean =
        syncItems(accountId, chatSyncKey, chatParent, chatRemoteItems)

    override fun findChatRoomIdByChatParent(parentId: String, parentType: ChatItemParentType): Long? =
        findChatItemByServerId(parentId, true)?.chatRoomId

    override fun getChatParentOfComment(chatRoomId: Long, parentType: ChatItemParentType, parentId: String): ChatParent? =
        findChatItemByServerId(parentId, true)?.takeIf { it.chatRoomId == chatRoomId }

    override fun updateChatParentOfCommentMetaData(rawId: Long, parentType: ChatItemParentType, metaData: ChatParentMetaData) {
        items.computeIfPresent(rawId) { _, item -> item.changed(metaData = metaData) }
    }

    override fun clearDeleteChatMessage() = flags.filterValues { it == ChatItemFlags.Delete }.keys.forEach { deleteChatItem(it) }

    override fun clearPendingItem() = unsent.keys.toList().forEach { deleteChatItem(it) }
}

class InMemoryChatMessageRepository : InMemoryChatItemRepository<ChatMessageEntity>() {
    override fun fromRemote(rawId: Long, accountId: Long, chatRoomId: Long, item: ChatRemoteItem, old: ChatMessageEntity?): ChatMessageEntity {
        val m = item as ChatRemoteMessage
        return ChatMessageEntity(rawId, chatRoomId, m.messageId, accountId, m.clientId ?: old?.contentId ?: "", m.content, m.sender,
            m.createdTime, m.type, m.files?.map { it.toEntity() }, m.mentions, m.reply, m.reactions ?: emptyList(), metaData = old?.metaData)
    }

    override fun written(rawId: Long, parent: ChatParent, writer: String, clientId: String, message: MessageWithMentions,
                         files: List<ChatFileEntity>, reply: ChatReply?) =
        ChatMessageEntity(rawId, parent.chatRoomId, "", (parent as? com.brivirix.hd3.domain.entity.ChatRoomEntity)?.accountKey ?: 0,
            clientId, message.message, writer, System.currentTimeMillis(),
            if (message.message.isEmpty() && files.isNotEmpty()) ChatItemType.File else ChatItemType.Message, files, message.mentions, reply)

    override fun ChatMessageEntity.changed(content: String, files: List<ChatFileEntity>?, reactions: List<ChatReaction>, metaData: ChatParentMetaData?) =
        copy(content = content, files = files, reactions = reactions, metaData = metaData)
}

class InMemoryChatCommentRepository : InMemoryChatItemRepository<ChatCommentEntity>() {
    override fun fromRemote(rawId: Long, accountId: Long, chatRoomId: Long, item: ChatRemoteItem, old: ChatCommentEntity?): ChatCommentEntity {
        val c = item as ChatRemoteComment
        return ChatCommentEntity(rawId, chatRoomId, c.commentId, c.parentId, accountId, c.clientId ?: old?.contentId ?: "", c.content,
            c.sender, c.createdTime, c.type, c.files?.map { it.toEntity() }, c.mentions, c.reply, c.reactions ?: emptyList(), metaData = old?.metaData)
    }

    override fun written(rawId: Long, parent: ChatParent, writer: String, clientId: String, message: MessageWithMentions,
                         files: List<ChatFileEntity>, reply: ChatReply?) =
        ChatCommentEntity(rawId, parent.chatRoomId, "", parent.serverId, (parent as? ChatItemEntity)?.accountKey ?: 0, clientId,
            message.message, writer, System.currentTimeMillis(),
            if (message.message.isEmpty() && files.isNotEmpty()) ChatItemType.File else ChatItemType.Comment, files, message.mentions, reply)

    override fun ChatCommentEntity.changed(content: String, files: List<ChatFileEntity>?, reactions: List<ChatReaction>, metaData: ChatParentMetaData?) =
        copy(content = content, files = files, reactions = reactions, metaData = metaData)
}
