package com.lansavik.foundation.model.browse

/**
 * Where the next page of a list starts.
 */
data class BrowseRange(val nextPosition: Int)
