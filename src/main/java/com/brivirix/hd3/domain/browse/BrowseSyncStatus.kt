/*
 * A sync is over once the state leaves Loading, which is what callers waiting on it test.
 */
package com.brivirix.hd3.domain.browse

/**
 * Where a sync of a list stands.
 */
enum class BrowseSyncStatus {
    Init,
    Loading,
    Done,
    Error,
}
