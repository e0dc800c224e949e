/*
 * Adds message operations for rooms to the shared item API. It syncs changed messages by room id
 * or by a stored ChatRoomEntity, and syncs by query parameters. It also sends and edits messages
 * and reads a transient message. Sends and edits reach the room through a ChatRoomIdentity plus a
 * primaryId, not through a ChatParent as comments do.
 */
package com.brivirix.hd3.domain.chat

import com.brivirix.hd3.domain.entity.ChatMessageEntity
import com.brivirix.hd3.domain.entity.ChatRoomEntity
import com.brivirix.hd3.domain.model.chat.ChatMessageInThread
import com.brivirix.hd3.domain.model.chat.ChatRemoteFile
import com.brivirix.hd3.domain.model.chat.ChatReply
import com.brivirix.hd3.domain.model.chat.ChatResult
import com.brivirix.hd3.domain.model.chat.ChatRoomIdentity
import com.brivirix.hd3.domain.model.chat.GetChatQueryParam
import com.brivirix.hd3.domain.model.chat.MessageWithMentions
import com.brivirix.hd3.domain.model.chat.TransientChatData

/**
 * The messages of the chat rooms.
 */
interface ChatMessageApi : ChatBaseApi {
    /**
     * There are two overloads, one keyed by room id and one by stored room. Both return Boolean?,
     * so null is a third outcome next to true and false.
     */
    suspend fun syncChangedMessages(chatRoomId: Long): Boolean?

    suspend fun syncChangedMessages(room: ChatRoomEntity): Boolean?

    suspend fun syncMessages(chatRoomId: Long, params: GetChatQueryParam)

    /**
     * editMessage takes the reply as a ChatReply, while sendMessage takes the stored message being
     * answered. The edit names its target through a ChatMessageInThread.
     */
    suspend fun editMessage(
        chatRoomIdentity: ChatRoomIdentity,
        primaryId: String,
        chatInThread: ChatMessageInThread,
        message: MessageWithMentions,
        chatFiles: List<ChatRemoteFile>,
        chatReply: ChatReply?
    ): Boolean?

    suspend fun sendMessage(
        chatRoomIdentity: ChatRoomIdentity,
        primaryId: String,
        message: MessageWithMentions,
        chatFiles: List<ChatRemoteFile>,
        replyMessage: ChatMessageEntity?
    ): ChatResult?

    suspend fun getTransientMessage(chatRoomId: Long, serverId: String): TransientChatData?
}
