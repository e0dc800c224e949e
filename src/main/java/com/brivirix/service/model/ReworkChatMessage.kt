/*
 * Declares the read-only properties a chat message exposes: required identifiers, text, status and
 * times, plus nullable counts, preview URL, system data, attachments, reactions, reply and
 * mentions.
 */
package com.brivirix.service.model

import com.brivirix.hd3.domain.model.chat.MentionMember

interface ReworkChatMessage {
    val messageId: String

    val primaryId: String

    val contentId: String

    val sender: String

    val content: String

    val type: String

    val status: Int

    val createTime: String

    val updateTime: String

    val commentCount: Int?

    val readCount: Int?

    val previewUrl: String?

    val system: ReworkChatSystemResponse?

    val attachments: List<AttachmentResponse.ReworkChatAttachmentResponse>?

    val reactions: List<ReworkChatReactionResponse>?

    val reply: ReworkChatMessageReplyResponse?

    val mentions: List<MentionMember>?
}
