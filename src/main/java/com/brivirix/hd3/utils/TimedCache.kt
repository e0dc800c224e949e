/*
 * Keeps values by key in a concurrent map, stamping each with the time it was put. get drops and
 * hides an entry once its age reaches the lifetime, and put under the same key restarts the clock.
 * With a 60 s lifetime, a value put at t is gone at t + 60000 ms.
 */
package com.brivirix.hd3.utils

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Values kept by key for a fixed time after they were put.
 */
class TimedCache<T> private constructor(private val lifetimeMillis: Long) {
    private class Entry<T>(val value: T, val storedAt: Long)

    private val entries = ConcurrentHashMap<String, Entry<T>>()

    fun get(key: String): T? {
        val entry = entries[key] ?: return null
        if (System.currentTimeMillis() - entry.storedAt >= lifetimeMillis) {
            // Removes only this exact entry, so a value put under the key at the same moment
            // survives.
            entries.remove(key, entry)
            return null
        }
        return entry.value
    }

    fun put(key: String, value: T) {
        entries[key] = Entry(value, System.currentTimeMillis())
    }

    fun clear() = entries.clear()

    companion object {
        fun <T> expiringEvery(duration: Long, unit: TimeUnit): TimedCache<T> = TimedCache(unit.toMillis(duration))
    }
}
