package com.brivirix.hd3.domain.repository

/**
 * The app's calendar events.
 */
interface CalendarRepository
