/*
 * Holds one chat message found by a search, decoded from JSON by Moshi, whose @Json annotations
 * bind snake_case keys such as object_id and chat_room_id to the property names.
 */
package com.brivirix.service.model

import com.brivirix.hd3.domain.model.chat.MentionMember
import com.squareup.moshi.Json

/**
 * Nullable properties may be absent or null in the payload; non-null ones, such as contentId, have
 * no defaults, so every result must supply them.
 */
data class ReworkChatSearchResultResponse(
    @Json(name = "object_id")
    val id: String?,
    @Json(name = "chat_room_id")
    val chatRoomId: Long,
    @Json(name = "primary_id")
    val primaryId: String?,
    @Json(name = "content_id")
    val contentId: String,
    val sender: String,
    val content: String,
    val type: String,
    val status: Int,
    @Json(name = "create_time")
    val createTime: String,
    @Json(name = "update_time")
    val updateTime: String,
    val attachments: List<AttachmentResponse.ReworkChatAttachmentResponse>?,
    val reactions: List<ReworkChatReactionResponse>?,
    val reply: ReworkChatMessageReplyResponse?,
    val mentions: List<MentionMember>?,
    @Json(name = "parent_object_type")
    val parentObjectType: String?,
    @Json(name = "parent_object_id")
    val parentObjectId: String?,
)
