/*
 * Keeps loaded contacts in a synchronized list that clear empties, and items is untyped, so
 * callers decide what it holds.
 */
package com.brivirix.hd3.domain.repository

import com.brivirix.hd3.domain.browse.BaseBrowseRepository
import com.brivirix.hd3.domain.browse.Browser

/**
 * The customer contacts of one [browser] list, as far as they were loaded.
 */
class CustomerContactRepository(val browser: Browser) : BaseBrowseRepository {
    val items: MutableList<Any> = java.util.Collections.synchronizedList(mutableListOf())

    suspend fun clear() {
        items.clear()
    }
}
