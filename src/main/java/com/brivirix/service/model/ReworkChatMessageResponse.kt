/*
 * Holds a chat message payload mapped by Moshi and turns it into domain values: a sender looked up
 * in a member list, and a last-message snippet. toSnippet decodes the type and status strings,
 * converts the system block using the given create time, and collects display names of members
 * whose emails that system event lists.
 */
package com.brivirix.service.model

import com.brivirix.hd3.domain.model.chat.ChatItemFlags
import com.brivirix.hd3.domain.model.chat.ChatItemType
import com.brivirix.hd3.domain.model.chat.ChatRoomSender
import com.brivirix.hd3.domain.model.chat.LastMessageSnippet
import com.brivirix.hd3.domain.model.chat.MentionMember
import com.brivirix.service.remap.toSystem
import com.brivirix.service.remap.toWho
import com.squareup.moshi.Json

data class ReworkChatMessageResponse(
    @Json(name = "message_id")
    override val messageId: String,
    @Json(name = "primary_id")
    override val primaryId: String,
    @Json(name = "content_id")
    override val contentId: String,
    override val sender: String,
    override val content: String,
    override val type: String,
    override val status: Int,
    @Json(name = "create_time")
    override val createTime: String,
    @Json(name = "update_time")
    override val updateTime: String,
    @Json(name = "comment_count")
    override val commentCount: Int?,
    @Json(name = "read_count")
    override val readCount: Int?,
    @Json(name = "preview_url")
    override val previewUrl: String?,
    override val system: ReworkChatSystemResponse?,
    override val attachments: List<AttachmentResponse.ReworkChatAttachmentResponse>?,
    override val reactions: List<ReworkChatReactionResponse>?,
    override val reply: ReworkChatMessageReplyResponse?,
    override val mentions: List<MentionMember>?
) : ReworkChatMessage {

    fun toSender(members: List<ReworkChatMemberResponse>?): ChatRoomSender? {
        if (sender.isEmpty()) return null

        members?.firstOrNull { sender.equals(it.email, true) }?.let {
            return ChatRoomSender(it.name ?: it.email, it.email)
        }

        // When no member matches or members is null, the raw sender string is used as both name
        // and email.
        return ChatRoomSender(sender, sender)
    }

    fun toSnippet(
        createTime: Long,
        members: List<ReworkChatMemberResponse>?
    ): LastMessageSnippet? {
        val snippet = content
        val kind = ChatItemType.of(type)
        val flags = ChatItemFlags.of(status)
        val system = system?.toSystem(createTime)
        val systemType = system?.type
        // Names are built only when both the converted system block and members exist; members
        // keep their list order, and a blank name is replaced by the email.
        val names = if (system != null && members != null) {
            members.filter { system.emails.contains(it.email) }.map { if (it.name.isNullOrBlank()) it.email else it.name }
        } else null
        // Null attachments count as zero.
        val attachementSize = attachments?.size ?: 0
        // this.system is the raw response, because the local system above shadows the property.
        val who = this.system.toWho(members)
        val deleted = flags == ChatItemFlags.Delete
        val changes = system?.changes
        val mentions = mentions
        return LastMessageSnippet(
            snippet, attachementSize, kind, systemType, who, changes, names, deleted, mentions
        )
    }
}
