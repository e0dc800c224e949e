// Stand-in for the app's chat room store (its chat database), kept in memory: rooms, their members,
// read positions and who is typing, with the members this library calls.
package com.brivirix.app.chat

import com.brivirix.hd3.domain.entity.ChatMessageEntity
import com.brivirix.hd3.domain.entity.ChatRoomEntity
import com.brivirix.hd3.domain.model.chat.ChatMemberLastMessageIdOfRoom
import com.brivirix.hd3.domain.model.chat.ChatMemberOfRoom
import com.brivirix.hd3.domain.model.chat.ChatMemberStatus
import com.brivirix.hd3.domain.model.chat.ChatParentMetaData
import com.brivirix.hd3.domain.model.chat.ChatRemoteRoom
import com.brivirix.hd3.domain.model.chat.ChatRoomAccessRole
import com.brivirix.hd3.domain.model.chat.ChatRoomType
import com.brivirix.hd3.domain.model.chat.ChatRoomWithMembers
import com.brivirix.hd3.domain.model.chat.ChatSocketMessage
import com.brivirix.hd3.domain.model.chat.ChatSystem
import com.brivirix.hd3.domain.model.chat.LatestChatRoomInfo
import com.brivirix.hd3.domain.model.chat.RealtimeChatRoom
import com.brivirix.hd3.domain.model.chat.RealtimeTyping
import com.brivirix.hd3.domain.model.notification.ChatNotification
import com.brivirix.hd3.domain.model.notification.ChatNotificationAttr
import com.brivirix.hd3.domain.model.notification.ChatNotificationStatus
import com.brivirix.hd3.domain.model.notification.Notification
import com.brivirix.hd3.domain.repository.ChatAppRepository
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong

class InMemoryChatAppRepository : ChatAppRepository {
    /** chat room id to room */
    val rooms = ConcurrentHashMap<Long, ChatRoomEntity>()

    /** chat room id to its members */
    val members = ConcurrentHashMap<Long, List<ChatMemberOfRoom>>()
    val typing = CopyOnWriteArraySet<RealtimeTyping>()
    private val rawIds = AtomicLong()

    private fun update(chatRoomId: Long, change: (ChatRoomEntity) -> ChatRoomEntity) {
        rooms.computeIfPresent(chatRoomId) { _, room -> change(room) }
    }

    override fun getChatRoom(chatRoomId: Long): ChatRoomEntity? = rooms[chatRoomId]

    override fun findChatRoom(primaryId: String): ChatRoomEntity? = rooms.values.firstOrNull { it.primaryId == primaryId }

    override fun createEmptyRoom() = ChatRoomEntity(rawId = rawIds.incrementAndGet())

    override fun latestChatRoomInfo(accountId: Long): LatestChatRoomInfo? =
        rooms.values.filter { it.accountKey == accountId }.maxByOrNull { it.updateTime }
            ?.let { LatestChatRoomInfo(it.chatRoomId, it.updateTime) }

    override fun insertRoom(accountId: Long, email: String, room: ChatRemoteRoom) {
        rooms[room.chatRoomId] = room.toEntity(accountId, email, createEmptyRoom())
        room.members?.let { assignChatMembers(room.chatRoomId, membersOfRoom(it)) }
    }

    override fun updateChatRoom(accountId: Long, email: String, room: ChatRemoteRoom) {
        rooms[room.chatRoomId] = room.toEntity(accountId, email, rooms[room.chatRoomId] ?: createEmptyRoom())
        room.members?.let { assignChatMembers(room.chatRoomId, membersOfRoom(it)) }
    }

    private fun membersOfRoom(members: List<com.brivirix.hd3.domain.model.chat.ChatRemoteMember>) =
        members.filter { it.status != ChatMemberStatus.Leave }.map { ChatMemberOfRoom(it.email, it.name, it.type, it.status) }

    override fun updateChatRoom(room: RealtimeChatRoom) = update(room.chatRoomId) {
        it.copy(unreadFlags = room.unreadFlags ?: it.unreadFlags, isArchive = room.archive ?: it.isArchive)
    }

    override fun syncChatRooms(rooms: List<ChatRoomWithMembers>, initSync: Boolean) {
        for ((room, roomMembers) in rooms) {
            val stored = this.rooms[room.chatRoomId]
            this.rooms[room.chatRoomId] = room.copy(rawId = stored?.rawId ?: room.rawId, metaData = stored?.metaData,
                chatMembersLastReadMessageIds = stored?.chatMembersLastReadMessageIds ?: room.chatMembersLastReadMessageIds)
            assignChatMembers(room.chatRoomId, membersOfRoom(roomMembers))
        }
    }

    override fun deleteChatRoom(chatRoomId: Long) {
        rooms.remove(chatRoomId)
        members.remove(chatRoomId)
    }

    override fun updateNotification(chatRoomId: Long, status: ChatNotificationStatus, attrs: List<ChatNotificationAttr>) =
        update(chatRoomId) { it.copy(notification = ChatNotification(status, attrs, it.notification?.notification ?: Notification.createEmpty())) }

    override fun updateAccessRole(chatRoomId: Long, accessRole: ChatRoomAccessRole) = update(chatRoomId) { it.copy(accessRole = accessRole) }

    override fun updateFavorite(chatRoomId: Long, favorite: Boolean) = update(chatRoomId) { it.copy(isFavorite = favorite) }

    override fun updateFavoriteOrder(chatRoomIds: List<Long>) =
        chatRoomIds.forEachIndexed { index, id -> update(id) { it.copy(favoriteOrder = index) } }

    override fun updateArchive(chatRoomId: Long, archive: Boolean) = update(chatRoomId) { it.copy(isArchive = archive) }

    override fun assignChatMembers(chatRoomId: Long, members: List<ChatMemberOfRoom>): Boolean =
        this.members.put(chatRoomId, members) != members

    override fun updateLastReadMessageId(chatRoomId: Long, lastReadMessageId: String?, chatMemberLastMessageIds: List<ChatMemberLastMessageIdOfRoom>) =
        update(chatRoomId) { it.copy(lastReadMessageId = lastReadMessageId, chatMembersLastReadMessageIds = chatMemberLastMessageIds) }

    override fun updateLastReadMessageId(chatRoomId: Long, chatMemberLastMessageIds: List<ChatMemberLastMessageIdOfRoom>) =
        update(chatRoomId) { it.copy(chatMembersLastReadMessageIds = chatMemberLastMessageIds) }

    override fun updateLastReadMessageId(chatRoomId: Long, serverId: String) =
        update(chatRoomId) { it.copy(lastReadMessageId = serverId) }

    override fun updateLatestChatRoomMessage(latestMessage: ChatMessageEntity?) {
        latestMessage ?: return
        update(latestMessage.chatRoomId) { it.copy(latestMessageTime = latestMessage.createTime) }
    }

    override fun updateRoomMetaData(rawId: Long, metaData: ChatParentMetaData) {
        rooms.values.firstOrNull { it.rawId == rawId }?.let { room -> update(room.chatRoomId) { it.copy(metaData = metaData) } }
    }

    override fun convertDMToChannel(chatRoom: ChatRoomEntity, system: ChatSystem?) = update(chatRoom.chatRoomId) {
        it.copy(
            roomType = ChatRoomType.Channel,
            primaryId = system?.changes?.primaryId?.new ?: it.primaryId,
            chatRoomDisplayName = system?.changes?.title?.new ?: it.chatRoomDisplayName
        )
    }

    override fun addTyping(typing: RealtimeTyping) {
        this.typing += typing
    }

    override fun removeTyping(email: String) {
        typing.removeIf { it.who == email }
    }

    override fun clearTyping() = typing.clear()

    override fun unreadCount(): Int = rooms.values.count { it.unreadFlags }

    override fun updateResult(message: ChatSocketMessage) {
        if (message is ChatSocketMessage.ReadMessage) updateLastReadMessageId(message.chatRoomId, message.chatMessageId)
    }

    override fun clearAllData() {
        rooms.clear()
        members.clear()
        typing.clear()
    }

    override fun clearChatRoomMeta() = rooms.keys.forEach { id -> update(id) { it.copy(metaData = null) } }
}
