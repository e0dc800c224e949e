/*
 * Describes one page request of a chat sync. filter turns the range's start into a time bound in
 * the sort's direction. getDefault asks for the newest 30 items by creation time.
 */
package com.brivirix.hd3.domain.model.chat

import com.brivirix.hd3.domain.extension.toChatDate

/**
 * One request of a sync: [limit] items sorted by [filterType]'s time, after [skip] items, going on
 * from [range] when it is set.
 */
data class GetChatQueryParam(
    val range: ChatItemRange?,
    val filterType: ChatItemFilterType,
    val limit: Int,
    val sort: ChatItemSort,
    val loadMore: Boolean = false,
    val skip: Int = 0,
) {
    /**
     * The field the range and the sort apply to.
     */
    val targetField: ChatItemFilterType
        get() = filterType

    /**
     * The server filter for the range: items after its start when sorted ascending, before it
     * when sorted descending, e.g. `update_time gt 2024-05-01T10:00:00.000Z`; null without a range.
     */
    val filter: String?
        get() {
            // No range means no filter, so the first page starts at the newest or oldest end.
            val start = range?.start ?: return null
            // Ascending pages move forward past the start, and descending ones move back before
            // it.
            val operator = if (sort == ChatItemSort.Asc) "gt" else "lt"
            return "${filterType.field} $operator ${start.timeStamp.toChatDate(false)}"
        }

    companion object {
        /**
         * The newest page of items.
         */
        fun getDefault(): GetChatQueryParam =
            GetChatQueryParam(range = null, filterType = ChatItemFilterType.CreatedTime, limit = 30, sort = ChatItemSort.Desc)
    }
}
