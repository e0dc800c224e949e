package com.brivirix.hd3.domain.repository

import com.brivirix.hd3.domain.entity.ChatMessageEntity
import com.brivirix.hd3.domain.entity.ChatRoomEntity
import com.brivirix.hd3.domain.model.chat.ChatMemberLastMessageIdOfRoom
import com.brivirix.hd3.domain.model.chat.ChatMemberOfRoom
import com.brivirix.hd3.domain.model.chat.ChatParentMetaData
import com.brivirix.hd3.domain.model.chat.ChatRemoteRoom
import com.brivirix.hd3.domain.model.chat.ChatRoomAccessRole
import com.brivirix.hd3.domain.model.chat.ChatRoomWithMembers
import com.brivirix.hd3.domain.model.chat.ChatSocketMessage
import com.brivirix.hd3.domain.model.chat.ChatSystem
import com.brivirix.hd3.domain.model.chat.LatestChatRoomInfo
import com.brivirix.hd3.domain.model.chat.RealtimeChatRoom
import com.brivirix.hd3.domain.model.chat.RealtimeTyping
import com.brivirix.hd3.domain.model.notification.ChatNotificationAttr
import com.brivirix.hd3.domain.model.notification.ChatNotificationStatus

/**
 * The app's store of chat rooms, their members, read positions and who is typing.
 */
interface ChatAppRepository {
    fun getChatRoom(chatRoomId: Long): ChatRoomEntity?

    fun findChatRoom(primaryId: String): ChatRoomEntity?

    /**
     * A new room entity, not yet stored.
     */
    fun createEmptyRoom(): ChatRoomEntity

    /**
     * The most recently updated room of the account, or null when none is stored.
     */
    fun latestChatRoomInfo(accountId: Long): LatestChatRoomInfo?

    fun insertRoom(accountId: Long, email: String, room: ChatRemoteRoom)

    fun updateChatRoom(accountId: Long, email: String, room: ChatRemoteRoom)

    fun updateChatRoom(room: RealtimeChatRoom)

    /**
     * Stores the synced rooms and their members; a first sync ([initSync]) replaces every room.
     */
    fun syncChatRooms(rooms: List<ChatRoomWithMembers>, initSync: Boolean)

    fun deleteChatRoom(chatRoomId: Long)

    fun updateNotification(chatRoomId: Long, status: ChatNotificationStatus, attrs: List<ChatNotificationAttr>)

    fun updateAccessRole(chatRoomId: Long, accessRole: ChatRoomAccessRole)

    fun updateFavorite(chatRoomId: Long, favorite: Boolean)

    /**
     * Orders the favourite rooms as [chatRoomIds] lists them.
     */
    fun updateFavoriteOrder(chatRoomIds: List<Long>)

    fun updateArchive(chatRoomId: Long, archive: Boolean)

    /**
     * Sets the room's members; true when they changed.
     */
    fun assignChatMembers(chatRoomId: Long, members: List<ChatMemberOfRoom>): Boolean

    fun updateLastReadMessageId(
        chatRoomId: Long,
        lastReadMessageId: String?,
        chatMemberLastMessageIds: List<ChatMemberLastMessageIdOfRoom>
    )

    fun updateLastReadMessageId(chatRoomId: Long, chatMemberLastMessageIds: List<ChatMemberLastMessageIdOfRoom>)

    /**
     * The user has read the room up to [serverId].
     */
    fun updateLastReadMessageId(chatRoomId: Long, serverId: String)

    fun updateLatestChatRoomMessage(latestMessage: ChatMessageEntity?)

    fun updateRoomMetaData(rawId: Long, metaData: ChatParentMetaData)

    fun convertDMToChannel(chatRoom: ChatRoomEntity, system: ChatSystem?)

    fun addTyping(typing: RealtimeTyping)

    fun removeTyping(email: String)

    fun clearTyping()

    /**
     * The number of rooms with unread messages.
     */
    fun unreadCount(): Int

    /**
     * Applies a frame the realtime connection has sent, e.g. the user's own read position.
     */
    fun updateResult(message: ChatSocketMessage)

    fun clearAllData()

    fun clearChatRoomMeta()
}
