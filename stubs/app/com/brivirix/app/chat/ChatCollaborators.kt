// Stand-ins for the app's other chat collaborators (test scope): the browsed lists and the factory
// that makes the item stores, chat files on the device, notifications, activity state, change
// notices, mentions, link previews and calendar events, doing their work in memory.
package com.brivirix.app.chat

import android.content.Context
import android.net.Uri
import com.brivirix.hd3.domain.chat.ChatAppManager
import com.brivirix.hd3.domain.chat.ChatBrowserRepository
import com.brivirix.hd3.domain.chat.ChatItemNotification
import com.brivirix.hd3.domain.chat.ChatNotificationFactory
import com.brivirix.hd3.domain.chat.ChatRepoFactory
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.entity.ChatRoomEntity
import com.brivirix.hd3.domain.manager.ActivityStateManager
import com.brivirix.hd3.domain.manager.AppChangeNotifier
import com.brivirix.hd3.domain.manager.AppNotificationManager
import com.brivirix.hd3.domain.manager.FileManager
import com.brivirix.hd3.domain.manager.LinkPreviewManager
import com.brivirix.hd3.domain.manager.MentionManager
import com.brivirix.hd3.domain.model.PrimaryEventId
import com.brivirix.hd3.domain.model.chat.ChatFileChange
import com.brivirix.hd3.domain.model.chat.ChatItemType
import com.brivirix.hd3.domain.model.chat.ChatNotificationType
import com.brivirix.hd3.domain.model.chat.ChatRemoteComment
import com.brivirix.hd3.domain.model.chat.ChatRemoteItem
import com.brivirix.hd3.domain.model.chat.ChatRemoteMessage
import com.brivirix.hd3.domain.model.chat.LinkPreviewUrl
import com.brivirix.hd3.domain.model.chat.MentionMember
import com.brivirix.hd3.domain.model.chat.TransientChatData
import com.brivirix.hd3.domain.model.chat.TransientChatItem
import com.brivirix.hd3.domain.model.chat.TransientType
import com.brivirix.hd3.domain.repository.CalendarRepository
import com.brivirix.hd3.domain.repository.ChatFileRepository
import com.brivirix.hd3.domain.repository.MediaScratchFileRepository
import com.brivirix.service.manager.chat.ChatItem
import com.lansavik.foundation.model.browse.BrowseQueryParams
import com.lansavik.foundation.model.browse.BrowseResult
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A list the app browses page by page through [browse], which realtime items then update.
 */
class InMemoryChatBrowserRepository(
    private val manager: ChatAppManager,
    private val browse: suspend ChatAppManager.(BrowseQueryParams) -> BrowseResult<TransientChatData>
) : ChatBrowserRepository {
    val items = CopyOnWriteArrayList<TransientChatData>()

    suspend fun load(query: BrowseQueryParams): BrowseResult<TransientChatData> = manager.browse(query).also {
        if (query.range.nextPosition == 0) items.clear()
        items += it.items
    }

    override fun clear() = items.clear()

    override fun deleteChatRoom(chatRoomId: Long) {
        items.removeIf { it.chatRoomId == chatRoomId }
    }

    override fun insertOrUpdateItem(accountId: Long, email: String, chatRoomId: Long, parentId: String?, item: ChatRemoteItem): Boolean {
        val index = items.indexOfFirst { it.chatRoomId == chatRoomId && it.parent.serverId == parentId }
        if (index < 0) return false
        val data = items[index]
        val entry = transient(item) ?: return false
        items[index] = if (entry.serverId == parentId) {
            data.copy(parent = entry)
        } else {
            data.copy(comments = data.comments.filterNot { it.serverId == entry.serverId } + entry)
        }
        return true
    }

    /** Adds [chatItem] as an entry of its own, at the top of the list. */
    override fun insertByChatItem(accountId: Long, email: String, chatRoomId: Long, chatItem: ChatItem, item: ChatRemoteItem) {
        val room = manager.chatRepository.getChatRoom(chatRoomId) ?: ChatRoomEntity(chatRoomId = chatRoomId)
        val entry = TransientChatItem(chatItem.type, chatItem.messageId, item.serverId, chatItem.fromId, chatItem.fromId, null, chatItem.created,
            chatItem.message, null, item.reactions, item.status, chatItem.attachmentCount, -1)
        items.add(0, TransientChatData(chatRoomId, room.chatRoomDisplayName ?: "", room.roomType, room.accessRole, room.primaryId, 0, entry,
            emptyList(), TransientType.ChatComment, false))
    }

    private fun transient(item: ChatRemoteItem): TransientChatItem? = when (item) {
        is ChatRemoteMessage -> TransientChatItem(item.type, item.clientId, item.messageId, item.sender, item.sender, null, item.createdTime,
            item.content, item.mentions, item.reactions, item.status, item.files?.size ?: 0, -1)
        is ChatRemoteComment -> TransientChatItem(item.type, item.clientId, item.commentId, item.sender, item.sender, null, item.createdTime,
            item.content, item.mentions, item.reactions, item.status, item.files?.size ?: 0, -1)
        else -> null
    }
}

class AppChatRepoFactory(val messages: InMemoryChatMessageRepository, val comments: InMemoryChatCommentRepository) : ChatRepoFactory {
    override fun createChatMessageRepository() = messages
    override fun createChatCommentRepository() = comments
    override fun createBrowseCommentsRepository(chatAppManager: ChatAppManager) = InMemoryChatBrowserRepository(chatAppManager) { browseComments(it) }
    override fun createBrowseMentionsRepository(chatAppManager: ChatAppManager) = InMemoryChatBrowserRepository(chatAppManager) { browseMentions(it) }
    override fun createChatSearchRepository(chatAppManager: ChatAppManager) = InMemoryChatBrowserRepository(chatAppManager) { findInChat(it) }
}

/** The chat files under [chatDir], as the app's file manager lays them out. */
class AppChatFiles(private val files: FileManager, private val chatDir: File) : ChatFileRepository {
    override fun deleteAllFiles() {
        chatDir.deleteRecursively()
    }

    override fun invalidFiles(chatRoom: ChatRoomEntity, files: List<ChatFileChange>) = files.forEach {
        this.files.createChatFile(chatRoom.chatRoomId, it.digest).delete()
        this.files.createChatFilePreview(chatRoom.chatRoomId, it.digest).delete()
    }
}

/** Copies of picked media the app made; the library clears them after an upload. */
class AppMediaScratch : MediaScratchFileRepository {
    val copies = ConcurrentHashMap<Uri, File>()

    override fun clearTempFiles(uri: Uri) {
        copies.remove(uri)?.delete()
    }
}

/** The notifications shown, as pushed data, unless their room or thread was on screen. */
class AppChatNotifications : ChatNotificationFactory {
    val shown = CopyOnWriteArrayList<Map<String, String>>()
    val soriShown = CopyOnWriteArrayList<Map<String, String>>()

    override fun showSoriNotification(context: Context, data: Map<String, String>) {
        soriShown += data
    }

    override fun createNotification(context: Context, objectType: String?, commentId: String?, reactionType: String?,
                                    isForeground: (ChatNotificationType, Long, String?) -> Boolean) = object : ChatItemNotification {
        override fun notificationItem(data: Map<String, String>) {
            val comment = objectType == ChatItemType.Comment.value
            val type = if (comment) ChatNotificationType.Comment else ChatNotificationType.Message
            val roomId = data["chat_room_id"]?.toLongOrNull() ?: return
            if (!isForeground(type, roomId, data["parent_object_id"])) shown += data
        }

        override fun clearNotifications(chatParent: ChatParent) {}
    }

    override fun createNotification(context: Context, chatParent: ChatParent, isForeground: (ChatNotificationType, Long, String?) -> Boolean) =
        if (shown.none { it["chat_room_id"] == chatParent.chatRoomId.toString() }) null else object : ChatItemNotification {
            override fun notificationItem(data: Map<String, String>) {}

            override fun clearNotifications(chatParent: ChatParent) {
                shown.removeIf {
                    it["chat_room_id"] == chatParent.chatRoomId.toString() &&
                        (chatParent is ChatRoomEntity || it["parent_object_id"] == chatParent.serverId)
                }
            }
        }
}

class AppActivityState : ActivityStateManager {
    @Volatile
    var foreground = true

    override fun isAppInForeground() = foreground
}

/** The (account, room) changes the app's screens were told of. */
class AppChangeRecorder : AppChangeNotifier {
    val roomChanges = CopyOnWriteArrayList<Pair<Long, Long>>()

    override fun notifyChatRoomChange(accountId: Long, chatRoomId: Long) {
        roomChanges += accountId to chatRoomId
    }
}

/** The new-chat notifications raised: server id and whether it is a comment. */
class AppNewChatNotifications : AppNotificationManager {
    val newChats = CopyOnWriteArrayList<Pair<String, Boolean>>()

    override fun notifyNewChat(serverId: String, isComment: Boolean) {
        newChats += serverId to isComment
    }
}

/** Marks each mentioned member's "@name" in the HTML. */
class AppMentions : MentionManager {
    override fun convertMentionText(html: String, mentions: List<MentionMember>): String = mentions.fold(html) { text, member ->
        val name = "@" + (member.name ?: member.email)
        text.replace(name, "<span data-mention=\"${member.email}\">$name</span>")
    }
}

/** The first web link of the HTML. */
class AppLinkPreviews : LinkPreviewManager {
    override fun findPreviewUrlByHtml(html: String): LinkPreviewUrl? =
        Regex("https?://[^\\s\"'<>]+").find(html)?.value?.let { LinkPreviewUrl(it) }
}

/** The calendar events by their primary id. */
class AppCalendar : CalendarRepository {
    val events = ConcurrentHashMap<String, Long>()

    override fun findEventIdByPrimaryEventId(accountKey: Long, primaryEventId: PrimaryEventId): Long? = events[primaryEventId.primaryId]
}
