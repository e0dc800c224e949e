package com.brivirix.hd3.domain.model.chat

/**
 * The sync state of a parent: [range] pages back by creation time, [latestUpdateRange] is the
 * last change seen, from which changed items are synced.
 */
data class ChatParentMetaData(val range: ChatItemRange, val latestUpdateRange: ChatItemRange?)
