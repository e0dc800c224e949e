/*
 * Converts chat domain entities into reply request models for the service, and turns a nullable
 * ReworkChatMember into the domain member type, status, unread flag and notification settings. The
 * two toReplyRequest functions fill the same fields for a comment and for a message, and both hand
 * their file lists to toRequests. The member extensions take a nullable receiver, so callers can
 * pass an absent member and get a fixed default instead of checking for null first.
 */
package com.brivirix.service.remap

import com.brivirix.hd3.domain.entity.ChatCommentEntity
import com.brivirix.hd3.domain.entity.ChatFileEntity
import com.brivirix.hd3.domain.entity.ChatMessageEntity
import com.brivirix.hd3.domain.extension.toChatDate
import com.brivirix.hd3.domain.model.chat.ChatMemberStatus
import com.brivirix.hd3.domain.model.chat.ChatMemberType
import com.brivirix.hd3.domain.model.notification.ChatNotification
import com.brivirix.hd3.domain.model.notification.ChatNotificationAttr
import com.brivirix.hd3.domain.model.notification.ChatNotificationStatus
import com.brivirix.hd3.domain.model.notification.Notification
import com.brivirix.hd3.domain.model.notification.toStatus
import com.brivirix.service.model.AttachmentType
import com.brivirix.service.model.ReworkChatCommentReplyRequest
import com.brivirix.service.model.ReworkChatMember
import com.brivirix.service.model.ReworkChatMessageReplyRequest

/**
 * displayName falls back to the raw sender value when senderMember or its name is null.
 * attachments stays null when files is null rather than becoming an empty list.
 */
fun ChatCommentEntity.toReplyRequest(): ReworkChatCommentReplyRequest {
    return ReworkChatCommentReplyRequest(
        contentId = contentId,
        commentId = commentId,
        createTime = createTime.toChatDate(false),
        type = messageType.value,
        content = content,
        sender = sender,
        displayName = senderMember?.name ?: sender,
        attachments = files?.toRequests()
    )
}

fun ChatMessageEntity.toReplyRequest(): ReworkChatMessageReplyRequest {
    return ReworkChatMessageReplyRequest(
        contentId = contentId,
        messageId = messageId,
        createTime = createTime.toChatDate(false),
        type = messageType.value,
        content = content,
        sender = sender,
        displayName = senderMember?.name ?: sender,
        attachments = files?.toRequests()
    )
}

/**
 * Returns null for a null list and an empty list for an empty one. Each file becomes a link
 * request when fileLink has text and an attachment request otherwise, and the input order is kept.
 */
fun List<ChatFileEntity>?.toRequests(): List<AttachmentType>? {
    return this?.map {
        // A null or empty fileLink is treated as an uploaded file, sent with an empty replace
        // key.
        if (it.fileLink.isNullOrEmpty()) {
            AttachmentType.ReworkChatAttachmentRequest(
                fileType = AttachmentType.FILETYPE_FILE,
                fileName = it.fileName,
                fileKey = it.fileKey,
                size = it.fileSize,
                mimetype = it.contentType,
                dimension = it.dimension,
                verify = it.verify,
                replaceFileKey = ""
            )
        } else {
            // The fileLink!! is only reached in this branch, where isNullOrEmpty was false for the
            // same file.
            AttachmentType.ReworkChatFileLinkRequest(
                fileType = AttachmentType.FILETYPE_LINK,
                fileUrl = it.fileLink!!,
                fileName = it.fileName,
                storageProvider = it.storageProvider,
                size = it.fileSize,
                mimetype = it.contentType

            )
        }
    }
}


fun ReworkChatMember?.toMemberType(): ChatMemberType {
    return if (this == null) {
        ChatMemberType.NotMember
    } else {
        ChatMemberType.of(this.type)
    }
}

fun ReworkChatMember?.toMemberStatus(): ChatMemberStatus {
    return if (this == null) {
        ChatMemberStatus.NoExist
    } else {
        ChatMemberStatus.of(this.status)
    }
}

/**
 * A missing member or a null unreadMessageExist counts as zero, so a count of 2 gives true while 0
 * or a negative value gives false.
 */
fun ReworkChatMember?.toUnreadFlags(): Boolean {
    return if (this == null) {
        false
    } else {
        (this.unreadMessageExist ?: 0) > 0
    }
}

/**
 * Returns null when the member, its config or its notification block is absent, and builds a
 * ChatNotification otherwise.
 */
fun ReworkChatMember?.toNotification(): ChatNotification? {
    return if (this == null) {
        null
    } else {
        this.config?.notification?.let {
            // Attributes are added in the fixed order Message, Mention, Reaction. With message and
            // reaction on and mention off, the list is [Message, Reaction].
            val attrs = mutableListOf<ChatNotificationAttr>()
            if (it.message) {
                attrs.add(ChatNotificationAttr.Message)
            }

            if (it.mention) {
                attrs.add(ChatNotificationAttr.Mention)
            }

            if (it.reaction) {
                attrs.add(ChatNotificationAttr.Reaction)
            }

            // A disabled notification is Off whatever its flags are, but the collected attrs are
            // still passed to ChatNotification, so the flags are kept alongside the Off status.
            val status = if (!it.enabled) {
                ChatNotificationStatus.Off
            } else {
                attrs.toStatus()
            }

            ChatNotification(status, attrs, Notification.createEmpty())
        }
    }
}
