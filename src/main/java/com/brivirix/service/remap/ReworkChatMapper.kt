/*
 * Turns the chat service's Rework response objects into domain models for rooms, members,
 * messages, comments, reactions, files, system events and realtime events. The room, message and
 * comment mappers hand off to smaller mappers for reactions, replies, attachments and system
 * changes. They pass down the workspace email, which marks the user's own reactions, and the
 * message creation time, which stamps changed files. The mention, search and comment-browse
 * mappers build TransientChatData. They look up each sender through ChatMemberRepository and copy
 * room metadata from a ChatRoomEntity. Most emails are lowercased before they are stored or
 * compared, and missing times, statuses and names fall back to defaults.
 */
package com.brivirix.service.remap

import com.brivirix.hd3.domain.entity.ChatRoomEntity
import com.brivirix.hd3.domain.extension.emailName
import com.brivirix.hd3.domain.extension.toChatDateLong
import com.brivirix.hd3.domain.model.chat.ChatFileChange
import com.brivirix.hd3.domain.model.chat.ChatFileParent
import com.brivirix.hd3.domain.model.chat.ChatFileParentType
import com.brivirix.hd3.domain.model.chat.ChatHistoryString
import com.brivirix.hd3.domain.model.chat.ChatItemFlags
import com.brivirix.hd3.domain.model.chat.ChatItemParentType
import com.brivirix.hd3.domain.model.chat.ChatItemType
import com.brivirix.hd3.domain.model.chat.ChatMemberStatus
import com.brivirix.hd3.domain.model.chat.ChatMemberType
import com.brivirix.hd3.domain.model.chat.ChatReaction
import com.brivirix.hd3.domain.model.chat.ChatReactionType
import com.brivirix.hd3.domain.model.chat.ChatRealtimeReaction
import com.brivirix.hd3.domain.model.chat.ChatRemoteComment
import com.brivirix.hd3.domain.model.chat.ChatRemoteFile
import com.brivirix.hd3.domain.model.chat.ChatRemoteMember
import com.brivirix.hd3.domain.model.chat.ChatRemoteMessage
import com.brivirix.hd3.domain.model.chat.ChatRemoteRoom
import com.brivirix.hd3.domain.model.chat.ChatReply
import com.brivirix.hd3.domain.model.chat.ChatRoomAccessRole
import com.brivirix.hd3.domain.model.chat.ChatRoomStatus
import com.brivirix.hd3.domain.model.chat.ChatRoomType
import com.brivirix.hd3.domain.model.chat.ChatSystem
import com.brivirix.hd3.domain.model.chat.ChatSystemChange
import com.brivirix.hd3.domain.model.chat.ChatSystemType
import com.brivirix.hd3.domain.model.chat.ChatUser
import com.brivirix.hd3.domain.model.chat.ConvertChatRoomType
import com.brivirix.hd3.domain.model.chat.RealtimeChatRoom
import com.brivirix.hd3.domain.model.chat.RealtimeRead
import com.brivirix.hd3.domain.model.chat.RealtimeTyping
import com.brivirix.hd3.domain.model.chat.TransientChatData
import com.brivirix.hd3.domain.model.chat.TransientChatItem
import com.brivirix.hd3.domain.model.chat.TransientType
import com.brivirix.hd3.domain.repository.ChatMemberRepository
import com.brivirix.service.extension.toMimeTypeSafely
import com.brivirix.service.model.AttachmentResponse
import com.brivirix.service.model.ReworkChatBrowseCommentResponse
import com.brivirix.service.model.ReworkChatChangeString
import com.brivirix.service.model.ReworkChatCommentReplyResponse
import com.brivirix.service.model.ReworkChatCommentResponse
import com.brivirix.service.model.ReworkChatFileListResponse
import com.brivirix.service.model.ReworkChatMemberResponse
import com.brivirix.service.model.ReworkChatMentionsResponse
import com.brivirix.service.model.ReworkChatMessage
import com.brivirix.service.model.ReworkChatMessageReplyResponse
import com.brivirix.service.model.ReworkChatReactionResponse
import com.brivirix.service.model.ReworkChatRealtimeChatRoomResponse
import com.brivirix.service.model.ReworkChatRealtimeMessageResponse
import com.brivirix.service.model.ReworkChatRealtimeReactionResponse
import com.brivirix.service.model.ReworkChatRealtimeReadResponse
import com.brivirix.service.model.ReworkChatRealtimeTypingResponse
import com.brivirix.service.model.ReworkChatReplyAttachmentResponse
import com.brivirix.service.model.ReworkChatRoomResponse
import com.brivirix.service.model.ReworkChatSearchResultResponse
import com.brivirix.service.model.ReworkChatSystemChange
import com.brivirix.service.model.ReworkChatSystemResponse
import com.brivirix.service.model.ReworkFileExistResponse

fun ReworkChatRealtimeReactionResponse.toRealtime(workspaceEmail: String): ChatRealtimeReaction {
    val itemFlag = ChatItemFlags.of(reaction.status)
    return ChatRealtimeReaction(
        reaction = ChatReaction(reaction.email, ChatReactionType.of(reaction.type), reaction.data, itemFlag, reaction.email.lowercase() == workspaceEmail.lowercase()),
        parentType = ChatItemParentType.of(parentType),
        parentId = parentId
    )
}

/**
 * The local createdTime shadows the response field, so updatedTime falls back to the converted
 * creation time when the server sends none. A null status, or one ChatItemFlags.of cannot map,
 * becomes Active. An unknown type becomes Comment. The comment's contentId becomes clientId, and
 * attachments, reactions and reply go through their own mappers.
 */
fun ReworkChatCommentResponse.toRemoteComment(chatRoomId: Long, workspaceEmail: String): ChatRemoteComment {
    val createdTime = toChatDateLong(createdTime)
    val updatedTime = updatedTime?.run { toChatDateLong(this) } ?: createdTime
    val objectType = ChatItemParentType.of(objectType)

    return ChatRemoteComment(
        commentId = commentId,
        parentType = objectType,
        parentId = objectId,
        type = ChatItemType.of(this.type, ChatItemType.Comment),
        sender = sender,
        content = content,
        createdTime = createdTime,
        updateTime = updatedTime,
        status = status?.run { ChatItemFlags.of(this) ?: ChatItemFlags.Active } ?: ChatItemFlags.Active,
        clientId = contentId,
        chatRoomId = chatRoomId,
        previewUrl = previewUrl,
        files = attachments?.map { it.toRemote() },
        reactions = reactions?.toReactions(workspaceEmail),
        reply = reply?.toChatReply(),
        mentions = mentions,
        latestMentionedTime = latestMentionCreateTime?.run { toChatDateLong(this) }
    )
}

/**
 * The reader's email is lowercased so it compares equal to the lowercased member emails that
 * toRemoteMember stores.
 */
fun ReworkChatRealtimeReadResponse.toRealtime(): RealtimeRead {
    return RealtimeRead(
        chatRoomId = chatRoomId,
        messageId = messageId,
        who = who.lowercase()
    )
}

/**
 * The typing user's email is lowercased for the same matching against stored member emails.
 */
fun ReworkChatRealtimeTypingResponse.toRealtime(): RealtimeTyping {
    return RealtimeTyping(
        chatRoomId = chatRoomId,
        who = email.lowercase()
    )
}

/**
 * unreadFlags stays null when the server sends no count, so "unknown" is kept apart from "none": a
 * count of 0 gives false and 3 gives true.
 */
fun ReworkChatRealtimeChatRoomResponse.toRealtime(): RealtimeChatRoom {
    return RealtimeChatRoom(
        chatRoomId = chatRoomId,
        unreadFlags = unreadMessageExist?.let { it > 0 },
        archive = archive
    )
}

fun ReworkChatMentionsResponse.toRemote(
    chatMemberRepository: ChatMemberRepository,
    chatRoom: ChatRoomEntity
): TransientChatData {
    // When the repository finds no member for the sender, displayName falls back to emailName and
    // avatarUrl stays null.
    val sender = chatMemberRepository.findMember(-1L, sender)
    val chatItemType = ChatItemType.of(type)
    val parentObjectType = parentObjectType?.run { ChatItemType.of(this) }
    // Prefers the latest mention time over the item's creation time, so a re-mentioned item is
    // dated by its newest mention.
    val createdTime = latestMentionCreateTime?.run { toChatDateLong(this) } ?: toChatDateLong(createTime)

    // This builds a single item carrying the mention itself. Reactions are not loaded here,
    // fileCount is 0, and readItemCount is -1.
    val mainMessage = TransientChatItem(
        chatItemType = chatItemType,
        messageId = contentId,
        serverId = id,
        displayName = sender?.name ?: emailName("", this.sender),
        senderEmail = this.sender,
        avatarUrl = sender?.avatarUrl,
        createdAt = createdTime,
        content = content,
        mentions = mentions,
        reactions = null,
        status = ChatItemFlags.of(status),
        fileCount = 0,
        readItemCount = -1
    )

    // A mention inside a comment has both a parent type and a non-blank parent id. For it, the
    // parent is a copy of the mention that takes the parent's type and server id but keeps the
    // mention's content and sender, and the mention becomes the only linked comment. Otherwise the
    // mention stands alone with no comments.
    val parent: Pair<TransientChatItem, List<TransientChatItem>> = if (parentObjectType != null && parentObjectId.isNullOrBlank().not()) {
        mainMessage.copy(
            chatItemType = parentObjectType,
            serverId = parentObjectId
        ) to listOf(mainMessage)
    } else {
        mainMessage to emptyList()
    }

    // hasMoreItems is true only when the room has unread flags and its last-read id orders before
    // the parent's server id. A room with no last-read id gives false.
    return TransientChatData(
        chatRoomId = chatRoomId,
        displayName = chatRoom.chatRoomDisplayName ?: "",
        roomType = chatRoom.roomType,
        accessRole = chatRoom.accessRole,
        primaryId = chatRoom.primaryId,
        commentCount = 0,
        parent = parent.let { it.first }, // top level or parent when it is a comment
        comments = parent.let { it.second }, // linked comments
        transientType = TransientType.ChatMention,
        hasMoreItems = chatRoom.unreadFlags && chatRoom.lastReadMessageId?.let { it < parent.first.serverId } ?: false
    )
}

/**
 * Mirrors the mention mapper with three differences: the date comes only from createTime, a
 * missing id becomes an empty serverId, and hasMoreItems is always false. The result is still
 * tagged ChatMention.
 */
fun ReworkChatSearchResultResponse.toRemote(
    chatMemberRepository: ChatMemberRepository,
    chatRoom: ChatRoomEntity
): TransientChatData {
    val sender = chatMemberRepository.findMember(-1L, sender)
    val chatItemType = ChatItemType.of(type)
    val parentObjectType = parentObjectType?.run { ChatItemType.of(this) }
    val createdTime = toChatDateLong(createTime)

    val mainMessage = TransientChatItem(
        chatItemType = chatItemType,
        messageId = contentId,
        serverId = id ?: "",
        displayName = sender?.name ?: emailName("", this.sender),
        senderEmail = this.sender,
        avatarUrl = sender?.avatarUrl,
        createdAt = createdTime,
        content = content,
        mentions = mentions,
        status = ChatItemFlags.of(status),
        reactions = null, //? it's a search API
        fileCount = 0,
        readItemCount = -1
    )

    // Uses the same parent-or-standalone rule as the mention mapper. A search hit inside a comment
    // is wrapped in a copy that carries the parent's type and id.
    val parent: Pair<TransientChatItem, List<TransientChatItem>> = if (parentObjectType != null && parentObjectId.isNullOrBlank().not()) {
        mainMessage.copy(
            chatItemType = parentObjectType,
            serverId = parentObjectId
        ) to listOf(mainMessage)
    } else {
        mainMessage to emptyList()
    }

    return TransientChatData(
        chatRoomId = chatRoomId,
        displayName = chatRoom.chatRoomDisplayName ?: "",
        roomType = chatRoom.roomType,
        accessRole = chatRoom.accessRole,
        primaryId = chatRoom.primaryId,
        commentCount = 0,
        parent = parent.let { it.first }, // top level or parent when it is a comment
        comments = parent.let { it.second }, // linked comments
        transientType = TransientType.ChatMention,
        hasMoreItems = false
    )
}

/**
 * Builds a comment thread: the browsed message becomes the parent item and each of its comments a
 * linked item. Senders are looked up in the repository one by one, with emailName as the fallback
 * name.
 */
fun ReworkChatBrowseCommentResponse.toRemote(chatMemberRepository: ChatMemberRepository, chatRoom: ChatRoomEntity, workspaceEmail: String): TransientChatData {
    // The parent goes through the full message mapper first, so its reactions, files and status
    // are already converted before they are copied into the item.
    val parentMessage = toRemoteMessage(chatRoomId, workspaceEmail)
    val parentMember = chatMemberRepository.findMember(-1L, parentMessage.sender)
    val message = TransientChatItem(
        chatItemType = parentMessage.type,
        messageId = parentMessage.clientId,
        serverId = parentMessage.messageId, // serverId
        displayName = parentMember?.name ?: emailName("", parentMessage.sender),
        senderEmail = parentMessage.sender,
        avatarUrl = parentMember?.avatarUrl,
        createdAt = parentMessage.createdTime,
        content = parentMessage.content,
        mentions = parentMessage.mentions,
        reactions = parentMessage.reactions,
        status = parentMessage.status,
        fileCount = parentMessage.files?.size ?: 0,
        readItemCount = -1
    )

    // Comments whose status maps to Delete are dropped. A null comment list gives an empty list
    // rather than null.
    val comments = comments?.map { commentResponse ->
        val comment = commentResponse.toRemoteComment(chatRoomId, workspaceEmail)
        if (comment.status == ChatItemFlags.Delete) {
            null
        } else {
            // commentCount in the result comes from the server and not from this list's size. With
            // 5 comments where 1 is deleted, 4 items are returned while commentCount stays as the
            // server sent it.
            val senderUser = chatMemberRepository.findMember(-1L, comment.sender)
                TransientChatItem(
                chatItemType = comment.type,
                messageId = comment.clientId ?: "",
                serverId = comment.serverId, // serverId
                displayName = senderUser?.name ?: emailName("", comment.sender),
                senderEmail = comment.sender,
                avatarUrl = senderUser?.avatarUrl,
                createdAt = comment.createdTime,
                content = comment.content,
                mentions = comment.mentions,
                reactions = comment.reactions,
                status = comment.status,
                fileCount = comment.files?.size ?: 0,
                readItemCount = -1
            )
        }
    }?.filterNotNull() ?: emptyList()

    return TransientChatData(
        chatRoomId = chatRoomId,
        displayName = chatRoom.chatRoomDisplayName ?: "",
        roomType = chatRoom.roomType,
        accessRole = chatRoom.accessRole,
        primaryId = chatRoom.primaryId,
        commentCount = commentCount ?: 0,
        parent = message,
        comments = comments,
        transientType = TransientType.ChatComment,
        hasMoreItems = false
    )
}

/**
 * A missing createTime becomes 0 and a missing updateTime falls back to the creation time. System
 * messages get a null clientId. status is used as an index into ChatItemFlags.values(), so it must
 * lie within 0 until the number of flags. The system payload is stamped with this message's
 * creation time.
 */
fun ReworkChatRealtimeMessageResponse.toRemoteMessage(workspaceEmail: String): ChatRemoteMessage {
    val createdTime = createTime?.run { toChatDateLong(this) } ?: 0
    val updatedTime = updateTime?.run { toChatDateLong(this) } ?: createdTime
    val type = ChatItemType.of(type)
    return ChatRemoteMessage(
        clientId = if (type == ChatItemType.System) null else contentId,
        messageId = messageId,
        primaryId = primaryId,
        sender = sender,
        status = status?.run { ChatItemFlags.values()[this] } ?: ChatItemFlags.Active,
        type = type,
        content = content,
        createdTime = createdTime,
        updateTime = updatedTime,
        chatRoomId = chatRoomId,
        system = system?.run { toSystem(createdTime) },
        reactions = reactions?.toReactions(workspaceEmail),
        commentCount = commentCount ?: 0,
        files = attachments?.map { it.toRemote() },
        previewUrl = previewUrl,
        reply = reply?.toChatReply(),
        mentions = mentions,
        latestMentionCreateTime = latestMentionCreateTime?.run { toChatDateLong(this) }
    )
}

/**
 * Unlike the realtime mapper, updateTime has no fallback, and status goes through
 * ChatItemFlags.of. The room id comes from the caller rather than the response. When
 * workspaceEmail is null, no reaction is marked as mine.
 */
fun ReworkChatMessage.toRemoteMessage(roomId: Long, workspaceEmail: String?): ChatRemoteMessage {
    val type = ChatItemType.of(type)
    val createdTime = toChatDateLong(createTime)
    return ChatRemoteMessage(
        clientId = if (type == ChatItemType.System) null else contentId,
        messageId = messageId,
        primaryId = primaryId,
        sender = sender,
        status = ChatItemFlags.of(status),
        type = type,
        content = content,
        createdTime = createdTime,
        updateTime = toChatDateLong(updateTime),
        chatRoomId = roomId,
        system = system?.run { toSystem(createdTime) },
        reactions = reactions?.toReactions(workspaceEmail),
        commentCount = commentCount ?: 0,
        files = attachments?.map { it.toRemote() },
        previewUrl = previewUrl,
        reply = reply?.toChatReply(),
        mentions = mentions
    )
}

/**
 * Drops reactions whose status maps to Delete. The remaining reactions get lowercased emails and a
 * case-insensitive "mine" check, and their order is kept.
 */
fun List<ReworkChatReactionResponse>.toReactions(workspaceEmail: String?): List<ChatReaction>? {
    return this.map { reaction ->
        val status = ChatItemFlags.of(reaction.status)
        if (status == ChatItemFlags.Delete) {
            null
        } else {
            ChatReaction(
                email = reaction.email.lowercase(),
                type = ChatReactionType.of(reaction.type),
                data = reaction.data,
                status = status,
                mine = workspaceEmail?.lowercase() == reaction.email.lowercase()
            )
        }
    }.filterNotNull()
}

fun ReworkChatSystemResponse.toSystem(createTime: Long): ChatSystem? {
    // Returns null when either the type or the email list is missing, so a message without both
    // carries no system payload. The emails are lowercased, and the changes are dated with
    // createTime.
    return if (type == null || emails == null) {
        null
    } else {
        ChatSystem(
            type = ChatSystemType.of(type),
            who = who,
            emails = emails.map { it.lowercase() },
            changes = change?.toChanges(createTime)
        )
    }
}

/**
 * The room type depends on the raw type and on the member count, where a null member list counts
 * as 0. latestMessageTime uses the last message's creation time and otherwise the room's creation
 * time, so a room without messages has latestMessageTime equal to createdTime.
 */
fun ReworkChatRoomResponse.toRemote(workspaceEmail: String): ChatRemoteRoom {
    val memberCount = chatRoom.members?.size ?: 0
    val roomType = ChatRoomType.of(chatRoom.type, memberCount)
    val latestMessage = chatRoom.lastMessage
    val createTime = latestMessage?.createTime
    val latestMessageTime = if (latestMessage != null && createTime != null) {
        toChatDateLong(createTime)
    } else {
        toChatDateLong(chatRoom.createdAt)
    }
    return ChatRemoteRoom(
        primaryId = chatRoomKey?.primaryId ?: "",
        workspaceId = chatRoomKey?.workspaceId ?: -1,
        chatRoomId = chatRoom.id,
        createdTime = toChatDateLong(chatRoom.createdAt),
        updateTime = toChatDateLong(chatRoom.updateAt),
        latestMessageTime = latestMessageTime,
        title = chatRoom.displayName,
        workspaceEmailContentId = chatRoom.lastMessage?.toSender(chatRoom.members),
        type = member.toMemberType(),
        selfMemberStatus = member.toMemberStatus(),
        lastMessageId = chatRoom.lastMessage?.messageId,
        lastMessageType = chatRoom.latestMessageType?.let { ChatItemType.of(it) },
        lastMessage = chatRoom.lastMessage?.toSnippet(latestMessageTime, chatRoom.members),
        roomType = roomType,
        members = chatRoom.members?.map { it.toRemoteMember() },
        unreadFlags = member.toUnreadFlags(),
        description = chatRoom.description,
        notificationFlags = member?.toNotification(),
        lastReadMessageId = chatRoom.members?.lastReadMessageId(workspaceEmail),
        photoDigest = chatRoom.photoDigest,
        isFavorite = member?.favorite ?: false,
        favoriteOrder = member?.favoriteOrder ?: 0,
        isArchive = chatRoom.archive ?: false,
        accessRole = ChatRoomAccessRole.of(chatRoom.accessRole),
        roomStatus = ChatRoomStatus.of(chatRoom.status)
    )
}

/**
 * Finds the workspace user among the members by case-insensitive email and returns that member's
 * lastMessageId. The result is null when the user is not a member.
 */
fun List<ReworkChatMemberResponse>.lastReadMessageId(workspaceEmail: String): String? {
    val member = this.firstOrNull { it.email.lowercase() == workspaceEmail.lowercase() } ?: return null
    return member.lastMessageId
}

/**
 * The email is lowercased so that later lookups by email match regardless of the server's casing.
 */
fun ReworkChatMemberResponse.toRemoteMember(): ChatRemoteMember {
    return ChatRemoteMember(
        name = emailName(name, email),
        email = email.lowercase(),
        photoUrl = avatarUrl,
        type = ChatMemberType.of(type),
        status = ChatMemberStatus.of(status)
    )
}

fun ReworkChatMessageReplyResponse.toChatReply(): ChatReply? {
    // Returns null when the id or the sender is absent. A reply to an item with only files has no
    // content, which maps to "".
    if (messageId == null || this.sender == null) {
        return null
    }

    // A missing display name becomes an empty string. attachmentNames stays null when the reply
    // has no attachment list.
    return ChatReply(
        chatItemServerId = messageId,
        displayName = this.displayName ?: "", // display nmae
        sender = this.sender,
        content = this.content ?: "",
        attachmentNames = attachments?.listNames()
    )
}

fun ReworkChatCommentReplyResponse.toChatReply(): ChatReply? {
    // Same rule as the message reply: null when the id or the sender is missing, and missing
    // content maps to "".
    if (commentId == null || this.sender == null) {
        return null
    }

    // Builds the reply around the comment id rather than a message id, with the same fallbacks as
    // the message reply.
    return ChatReply(
        chatItemServerId = commentId,
        displayName = this.displayName ?: "", // display nmae
        sender = this.sender,
        content = this.content ?: "",
        attachmentNames = attachments?.listNames()
    )
}

/**
 * Each entry in the list goes through its own toRemote mapper, and the order is kept.
 */
fun ReworkChatFileListResponse.toList(): List<ChatRemoteFile> {
    return this.list.map { it.toRemote() }
}

/**
 * An existence check carries no MIME type, sender or storage provider, so the type is set to the
 * generic octet-stream type and the others to null. A missing digest becomes an empty key.
 */
fun ReworkFileExistResponse.toRemote(chatRoomId: Long): ChatRemoteFile {
    return ChatRemoteFile(
        key = digest ?: "",
        fileName = fileName,
        fileSize = fileSize?.toInt() ?: 0,
        dimension = null,
        verify = verify,
        sender = null,
        storageProvider = null,
        chatRoomId = chatRoomId,
        fileType = "application/octet-stream"
    )
}

/**
 * reply attachment list name
 */
private fun List<ReworkChatReplyAttachmentResponse>.listNames(): String? {
    // Builds a short label from the attachment names. ["a.pdf"] gives "a.pdf", ["a.pdf", "b.png",
    // "c.txt"] gives "a.pdf & 2", and an empty list gives null.
    return when {
        this.isEmpty() -> {
            null
        }

        this.size == 1 -> {
            this[0].fileName
        }

        else -> {
            "${this[0].fileName} & ${this.size - 1}"
        }
    }
}

/**
 * The parent uses parentObjectId when it is non-blank and objectId otherwise, with id -1. An
 * unknown type, or no usable id, gives no parent.
 */
fun AttachmentResponse.ReworkChatAttachmentResponse.toRemote(): ChatRemoteFile {
    val type = ChatFileParentType.of(type)
    val parent = if (type == null) {
        null
    } else if (parentObjectId.isNullOrBlank().not()) {
        ChatFileParent(
            id = -1,
            type = type,
            objectId = parentObjectId
        )
    } else if (objectId.isNullOrBlank().not()) {
        ChatFileParent(
            id = -1,
            type = type,
            objectId = objectId
        )
    } else {
        null
    }

    // A link attachment with a URL uses fileKey, or the URL when fileKey is null, as its key.
    // Every other attachment must have a non-null fileKey, because fileKey!! throws otherwise. A
    // missing size becomes 0, and a missing update time becomes 0.
    return if (fileUrl.isNullOrEmpty().not() && fileType == AttachmentResponse.FILETYPE_LINK) {
        ChatRemoteFile(
            key = fileKey ?: fileUrl!!,
            fileName = fileName,
            fileSize = fileSize?.toInt() ?: 0,
            dimension = dimension,
            verify = verify,
            sender = sender,
            fileType = mimeType.toMimeTypeSafely(fileName),
            chatRoomId = chatRoomId,
            updateTime = updateTime?.run { toChatDateLong(this) } ?: 0,
            parent = parent,
            fileLink = fileUrl,
            storageProvider = storageProvider
        )
    } else {
        ChatRemoteFile(
            key = fileKey!!,
            fileName = fileName,
            fileSize = fileSize?.toInt() ?: 0,
            dimension = dimension,
            verify = verify,
            sender = sender,
            fileType = mimeType.toMimeTypeSafely(fileName),
            chatRoomId = chatRoomId,
            updateTime = updateTime?.run { toChatDateLong(this) } ?: 0,
            parent = parent,
            fileLink = fileUrl,
            storageProvider = storageProvider
        )
    }

}

/**
 * change parent type, from id to entity
 */
fun AttachmentResponse.ReworkChatFileLinkResponse.toRemote(): ChatRemoteFile {
    // Derives the parent the same way as the attachment mapper: parentObjectId first, then
    // objectId, and none for an unknown type.
    val type = ChatFileParentType.of(type)
    val parent = if (type == null) {
        null
    } else if (parentObjectId.isNullOrBlank().not()) {
        ChatFileParent(
            id = -1,
            type = type,
            objectId = parentObjectId
        )
    } else if (objectId.isNullOrBlank().not()) {
        ChatFileParent(
            id = -1,
            type = type,
            objectId = objectId
        )
    } else {
        null
    }
    // For links, the URL doubles as the digest and is the file's link.
    return ChatRemoteFile(
        key = fileUrl,
        fileName = fileName,
        fileSize = size,
        dimension = null,
        verify = null,
        sender = sender,
        fileType = fileType.toMimeTypeSafely(fileName),
        chatRoomId = chatRoomId,
        updateTime = updateTime?.run { toChatDateLong(this) } ?: 0,
        parent = parent,
        fileLink = fileUrl,
        storageProvider = storageProvider,
    )
}

/**
 * A missing old value becomes an empty string, so a first-time change such as setting a title
 * reads as going from "" to the new value.
 */
fun ReworkChatChangeString?.toHistoryString(): ChatHistoryString? {
    if (this == null) return null
    return ChatHistoryString(
        old = this.old ?: "",
        new = this.new
    )
}

/**
 * archive becomes 1 only when it is explicitly true; false and null both give 0. Each changed file
 * is dated with the system message's creation time. A type change that ConvertChatRoomType cannot
 * recognise, or none at all, gives None.
 */
fun ReworkChatSystemChange?.toChanges(createdTime: Long): ChatSystemChange? {
    if (this == null) return null
    return ChatSystemChange(
        title = this.title?.run { toHistoryString() },
        description = this.description?.run { toHistoryString() },
        archive = if (this.archive == true) 1 else 0,
        accessRole = ChatRoomAccessRole.ofOrNull(this.accessRole),
        primaryId = this.primaryId?.run { toHistoryString() },
        files = this.files?.map { file ->
            ChatFileChange(
                name = file.fileName,
                digest = file.digest,
                dimension = file.dimension,
                updatedTime = createdTime
            )
        },
        type = this.type?.run {
            ConvertChatRoomType.of(this.old ?: "", this.new) ?: ConvertChatRoomType.None
        } ?: ConvertChatRoomType.None
    )
}

fun ReworkChatSystemResponse?.toWho(members: List<ReworkChatMemberResponse>?): ChatUser? {
    if (this == null) return null
    if (members.isNullOrEmpty()) return null
    if (this.who.isNullOrBlank()) return null

    return members.firstOrNull { it.email == who }?.run {
        ChatUser(
            displayName = emailName(name, email),
            email = email
        )
    }
}
