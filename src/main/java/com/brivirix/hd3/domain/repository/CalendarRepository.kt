/*
 * Maps an account's primary event id to a local event id, or to null.
 */
package com.brivirix.hd3.domain.repository

import com.brivirix.hd3.domain.model.PrimaryEventId

/**
 * The app's calendar events.
 */
interface CalendarRepository {
    fun findEventIdByPrimaryEventId(accountKey: Long, primaryEventId: PrimaryEventId): Long?
}
