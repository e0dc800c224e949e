package com.brivirix.hd3.domain.model.chat

/**
 * The text the user wrote and the members it mentions.
 */
data class MessageWithMentions(val message: String, val mentions: List<MentionMember>?)
