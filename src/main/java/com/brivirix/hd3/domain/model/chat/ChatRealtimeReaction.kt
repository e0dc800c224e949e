package com.brivirix.hd3.domain.model.chat

/**
 * A reaction set or removed on the item [parentId].
 */
data class ChatRealtimeReaction(val reaction: ChatReaction, val parentType: ChatItemParentType, val parentId: String)
