/*
 * Declares the callbacks of a realtime connection, one for each kind of event. These cover
 * messages, system messages, comments, reactions, room changes, typing, read state, disconnects
 * and requests to sync rooms again. System messages arrive as the same ChatRemoteMessage type as
 * user messages, but through their own callback.
 */
package com.brivirix.hd3.domain.chat

import com.brivirix.hd3.domain.model.chat.ChatRealtimeReaction
import com.brivirix.hd3.domain.model.chat.ChatRemoteComment
import com.brivirix.hd3.domain.model.chat.ChatRemoteMessage
import com.brivirix.hd3.domain.model.chat.RealtimeChatRoom
import com.brivirix.hd3.domain.model.chat.RealtimeRead
import com.brivirix.hd3.domain.model.chat.RealtimeTyping

/**
 * Receives the events of the realtime connection.
 */
interface RealtimeChatListener {
    fun onMessageReceived(message: ChatRemoteMessage)

    fun onSystemMessageReceived(message: ChatRemoteMessage)

    fun onCommentReceived(comment: ChatRemoteComment)

    fun onReactionReceived(reaction: ChatRealtimeReaction)

    fun onChatRoomReceived(room: RealtimeChatRoom)

    fun onChatTypingReceived(typing: RealtimeTyping)

    fun onChatReadReceived(read: RealtimeRead)

    fun onDisconnected()

    /**
     * The connection came back: the rooms the user has open are synced again.
     */
    fun onSyncActiveRoom()

    /**
     * Unlike onSyncActiveRoom, this callback carries a reason string for why the sync of current
     * rooms was asked for.
     */
    fun onSyncCurrentRooms(reason: String)
}
