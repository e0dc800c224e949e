/*
 * Deletes a left room from the chat, comment and mention stores, then refreshes unread counts and
 * tells broadcast and app listeners the room changed.
 */
package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.entity.AccountEntity

suspend fun ReworkChatManagerImpl.leaveRoomCleanup(chatRoomId: Long, account: AccountEntity) {
    chatRepository.deleteChatRoom(chatRoomId)
    browseCommentsRepository.deleteChatRoom(chatRoomId)
    browseMentionsRepository.deleteChatRoom(chatRoomId)

    invalidateUnreadCount()
    broadcastChange(chatRoomId, null)
    appChangeNotifier.notifyChatRoomChange(account.id, chatRoomId)
}
