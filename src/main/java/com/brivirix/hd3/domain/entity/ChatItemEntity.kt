/*
 * Gives messages and comments one base that is both a ChatBaseItem and a ChatParent, carrying
 * content, sender, files, mentions, reply and reactions. updateReaction builds a new reaction list
 * without changing the entity. toAttachmentNames builds the one-line file summary a reply shows.
 */
package com.brivirix.hd3.domain.entity

import com.brivirix.hd3.domain.model.chat.ChatItemFlags
import com.brivirix.hd3.domain.model.chat.ChatItemType
import com.brivirix.hd3.domain.model.chat.ChatReaction
import com.brivirix.hd3.domain.model.chat.ChatReactionInput
import com.brivirix.hd3.domain.model.chat.ChatRemoteMember
import com.brivirix.hd3.domain.model.chat.ChatReply
import com.brivirix.hd3.domain.model.chat.MentionMember

/**
 * A stored message or comment. [contentId] is the client id it was sent with.
 */
abstract class ChatItemEntity : ChatBaseItem, ChatParent {
    abstract val accountKey: Long
    abstract val contentId: String
    abstract val content: String
    abstract val sender: String
    abstract val senderMember: ChatRemoteMember?
    abstract val createTime: Long
    abstract val messageType: ChatItemType
    abstract val files: List<ChatFileEntity>?
    abstract val mentions: List<MentionMember>?
    abstract val chatReply: ChatReply?
    abstract val reactions: List<ChatReaction>

    /**
     * The reactions once [email]'s reaction is [reaction], or removed when it is null.
     */
    fun updateReaction(email: String, reaction: ChatReactionInput?, mine: Boolean): List<ChatReaction> {
        // Drops every reaction from that address, ignoring case, so the address holds at most one
        // reaction after this call.
        val others = reactions.filterNot { it.email.equals(email, true) }
        return if (reaction == null) {
            others
        } else {
            // The new reaction goes last, with a lower-cased address and Active flags. For
            // example, with reactions from a@x and b@x, the email "B@X" and an input, a@x's
            // reaction is kept and b@x's is replaced at the end.
            others + ChatReaction(email.lowercase(), reaction.type, reaction.data, ChatItemFlags.Active, mine)
        }
    }
}

/**
 * One name for the files of a reply: "a.png", or "a.png & 2" for three.
 */
internal fun List<ChatFileEntity>?.toAttachmentNames(): String? = when {
    // A null or empty list gives null, one file gives its name, and more files give the first name
    // plus the count of the rest.
    isNullOrEmpty() -> null
    size == 1 -> this[0].fileName
    else -> "${this[0].fileName} & ${size - 1}"
}
