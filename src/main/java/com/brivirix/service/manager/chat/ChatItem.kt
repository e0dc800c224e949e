package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.model.chat.ChatItemType

/**
 * A chat item made on the device from one that arrived over the websocket, for a browsed list that
 * does not hold it yet: [fromId] is the sender's contact id, [replyId] the parent's server id,
 * [messageId] the id its writer sent it with; [localId] 0 while it is not stored.
 */
data class ChatItem(
    val localId: Long,
    val serverId: String,
    val messageId: String,
    val created: Long,
    val replyId: String?,
    val fromId: String,
    val channel: Int,
    val message: String,
    val attachmentCount: Int,
    val feedAttachmentCount: Int,
    val instanceId: String,
    val status: Int,
    val type: ChatItemType,
)

/**
 * [ChatItem.channel] of an item that came from the server.
 */
const val CHANNEL_WEB = 1

/**
 * [ChatItem.status] of an item the server already holds, so nothing is left to send.
 */
const val STATUS_WEB_POST_IMMEDIATELY_SUCCESS = 0
