/*
 * Applies one realtime reaction to the stored message or comment it targets and broadcasts the
 * room change. It resolves the current user's primary email to mark the user's own reactions, then
 * loads the parent by server id. The recomputed reactions are written under the item's raw id. It
 * returns quietly when either the email or the item is missing.
 */
package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.model.chat.ChatItemFlags
import com.brivirix.hd3.domain.model.chat.ChatItemParentType
import com.brivirix.hd3.domain.model.chat.ChatReactionInput
import com.brivirix.hd3.domain.model.chat.ChatRealtimeReaction

internal suspend fun ReworkChatManagerImpl.handleReactionReceived(reaction: ChatRealtimeReaction) {
    val chatItemRepository = when (reaction.parentType) {
        ChatItemParentType.Message, ChatItemParentType.Email -> chatMessageRepository
        ChatItemParentType.Comment -> chatCommentRepository
        else -> throw NPDebug.shouldNotBeHere()
    }
    val currentUserId = domainFactory.nfalManager.workspaceRepository.getPrimaryEmail() ?: return
    val reactionAuthorId = reaction.reaction.email
    val isMyReaction = reactionAuthorId == currentUserId

    val chatItem = chatItemRepository.findChatItemByServerId(reaction.parentId) ?: return
    // A Delete status passes null rather than a reaction input.
    val newReaction = if (reaction.reaction.status == ChatItemFlags.Delete) null
    else {
        ChatReactionInput(
            reaction.reaction.type,
            reaction.reaction.data
        )
    }
    val update = chatItem.updateReaction(reactionAuthorId, newReaction, isMyReaction)
    chatItemRepository.updateReactions(chatItem.rawId, update)
    broadcastChange(chatItem.chatRoomId, reaction.parentType.toBroadcastType())
}
