package com.brivirix.hd3.domain.model.chat

import com.brivirix.hd3.domain.entity.ChatRoomEntity
import com.brivirix.hd3.domain.model.notification.ChatNotification

/**
 * A room as the server describes it to the user, or as the app asks for it to be created (with
 * [memberEmails]).
 */
data class ChatRemoteRoom(
    val chatRoomId: Long = 0,
    val primaryId: String = "",
    val workspaceId: Int = -1,
    val title: String = "",
    val description: String? = null,
    val roomType: ChatRoomType = ChatRoomType.Direct,
    val accessRole: ChatRoomAccessRole = ChatRoomAccessRole.AllMember,
    val isCreated: Boolean = false,
    val memberEmails: List<Pair<String, ChatFindMemberStatus>>? = null,
    val firstMessage: SoriMessage? = null,
    val createdTime: Long = 0,
    val updateTime: Long = 0,
    val latestMessageTime: Long = 0,
    val workspaceEmailContentId: ChatRoomSender? = null,
    /**
     * The user's own role and standing in the room.
     */
    val type: ChatMemberType = ChatMemberType.NotMember,
    val selfMemberStatus: ChatMemberStatus = ChatMemberStatus.NoExist,
    val lastMessageId: String? = null,
    val lastMessageType: ChatItemType? = null,
    val lastMessage: LastMessageSnippet? = null,
    val members: List<ChatRemoteMember>? = null,
    val unreadFlags: Boolean = false,
    val notificationFlags: ChatNotification? = null,
    val lastReadMessageId: String? = null,
    val photoDigest: String? = null,
    val isFavorite: Boolean = false,
    val favoriteOrder: Int = 0,
    val isArchive: Boolean = false,
    val roomStatus: ChatRoomStatus = ChatRoomStatus.Active,
) {
    /**
     * [entity], which the app made empty or read from its store, with this room's settings for
     * the account [accountId].
     */
    fun toEntity(accountId: Long, email: String, entity: ChatRoomEntity): ChatRoomEntity = entity.copy(
        chatRoomId = chatRoomId,
        accountKey = accountId,
        primaryId = primaryId,
        roomType = roomType,
        accessRole = accessRole,
        chatRoomDisplayName = title,
        description = description,
        unreadFlags = unreadFlags,
        lastReadMessageId = lastReadMessageId,
        notification = notificationFlags,
        photoDigest = photoDigest,
        isFavorite = isFavorite,
        favoriteOrder = favoriteOrder,
        isArchive = isArchive,
        updateTime = updateTime,
        latestMessageTime = latestMessageTime,
    )
}
