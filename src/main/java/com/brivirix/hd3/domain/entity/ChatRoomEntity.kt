/*
 * Holds a stored chat room with every field defaulted, so ChatRoomEntity() is a blank Direct room
 * with ids 0. As a ChatParent, it gives its room id as a decimal string for the server id and
 * Message for its type.
 */
package com.brivirix.hd3.domain.entity

import com.brivirix.hd3.domain.model.chat.ChatItemParentType
import com.brivirix.hd3.domain.model.chat.ChatMemberLastMessageIdOfRoom
import com.brivirix.hd3.domain.model.chat.ChatParentMetaData
import com.brivirix.hd3.domain.model.chat.ChatRoomAccessRole
import com.brivirix.hd3.domain.model.chat.ChatRoomType
import com.brivirix.hd3.domain.model.notification.ChatNotification

/**
 * A chat room as the app stores it; the parent of the room's messages.
 */
data class ChatRoomEntity(
    override val rawId: Long = 0,
    override val chatRoomId: Long = 0,
    val accountKey: Long = 0,
    val primaryId: String = "",
    val roomType: ChatRoomType = ChatRoomType.Direct,
    val accessRole: ChatRoomAccessRole = ChatRoomAccessRole.AllMember,
    val chatRoomDisplayName: String? = null,
    val description: String? = null,
    val unreadFlags: Boolean = false,
    val lastReadMessageId: String? = null,
    /**
     * The last message each other member has read.
     */
    val chatMembersLastReadMessageIds: List<ChatMemberLastMessageIdOfRoom> = emptyList(),
    val notification: ChatNotification? = null,
    val photoDigest: String? = null,
    val isFavorite: Boolean = false,
    val favoriteOrder: Int = 0,
    val isArchive: Boolean = false,
    val updateTime: Long = 0,
    val latestMessageTime: Long = 0,
    override val metaData: ChatParentMetaData? = null,
) : ChatParent {
    /**
     * For example, chatRoomId 42 gives serverId "42", so rooms share the String key of the other
     * parents.
     */
    override val serverId: String
        get() = chatRoomId.toString()

    /**
     * A room reports Message, the type of the items it holds, rather than a room type of its own.
     */
    override val type: ChatItemParentType
        get() = ChatItemParentType.Message
}
