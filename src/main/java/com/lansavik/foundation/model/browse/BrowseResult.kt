package com.lansavik.foundation.model.browse

/**
 * A page of a browsed list; [hasNext] when more may follow.
 */
data class BrowseResult<T>(val items: List<T>, val hasNext: Boolean, val total: Int)
