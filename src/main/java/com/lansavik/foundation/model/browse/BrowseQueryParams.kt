package com.lansavik.foundation.model.browse

/**
 * One page of a browsed list: [limit] items from [range], searched for [argumentQuery] in Query
 * mode, within [argumentId] where the list has one.
 */
data class BrowseQueryParams(
    val targetField: BrowserMode,
    val argumentQuery: String,
    val argumentId: Long?,
    val range: BrowseRange,
    val limit: Int,
)
