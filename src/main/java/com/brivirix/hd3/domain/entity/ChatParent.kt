/*
 * Declares what rooms, messages and comments share as sync parents: raw id, room id, server id,
 * type and paging state. It also gives a one-line log string of these ids.
 */
package com.brivirix.hd3.domain.entity

import com.brivirix.hd3.domain.model.chat.ChatItemParentType
import com.brivirix.hd3.domain.model.chat.ChatParentMetaData

/**
 * What chat items are synced under: a room holds messages, a message holds comments.
 */
interface ChatParent {
    val rawId: Long
    val chatRoomId: Long
    val serverId: String
    val type: ChatItemParentType

    /**
     * How far the items under this parent are synced; null before the first sync.
     */
    val metaData: ChatParentMetaData?
}

fun ChatParent.toLog(): String = "chatRoomId:$chatRoomId, serverId:$serverId, type:$type, rawId:$rawId"
