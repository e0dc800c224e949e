package com.brivirix.service.manager.chat

/**
 * Handle disconnected
 *
 * 다음 항목 확인
 * 1) typing chips -> 제거 (clear)
 */
internal suspend fun ReworkChatManagerImpl.handleDisconnected() {
    // Typing is cleared before the broadcast so listeners see the emptied state.
    chatRepository.clearTyping()
    broadcastTyping()
}
