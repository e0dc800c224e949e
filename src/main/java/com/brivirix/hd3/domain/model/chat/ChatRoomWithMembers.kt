/*
 * A stored room bundled with the member list the server returned.
 */
package com.brivirix.hd3.domain.model.chat

import com.brivirix.hd3.domain.entity.ChatRoomEntity

data class ChatRoomWithMembers(val chatRoom: ChatRoomEntity, val members: List<ChatRemoteMember>)
