/*
 * Models a chat comment decoded with Moshi. Snake_case JSON keys map onto Kotlin properties, and
 * the attachment, reply, reaction and mention data nest as their own models.
 */
package com.brivirix.service.model

import com.brivirix.hd3.domain.model.chat.MentionMember
import com.squareup.moshi.Json

data class ReworkChatCommentResponse(
        @Json(name = "chat_room_id")
        val chatRoomId: Long?,
        @Json(name = "content_id")
        val contentId: String?,
        @Json(name = "parent_object_type")
        val objectType: String,
        @Json(name = "parent_object_id")
        val objectId: String,
        @Json(name = "comment_id")
        val commentId: String,
        val sender: String,
        val content: String,
        val attachments: List<AttachmentResponse.ReworkChatAttachmentResponse>?,
        @Json(name = "create_time")
        val createdTime: String,
        @Json(name = "update_time")
        val updatedTime: String?,
        @Json(name = "preview_url")
        val previewUrl: String?,
        val status: Int?,
        val reply: ReworkChatCommentReplyResponse?,
        val reactions: List<ReworkChatReactionResponse>?,
        val mentions: List<MentionMember>?,
        val type: String,
        @Json(name = "latest_mention_create_time")
        val latestMentionCreateTime: String?
)
