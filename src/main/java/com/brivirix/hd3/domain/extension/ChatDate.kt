/*
 * Converts epoch milliseconds to and from the chat server's UTC text, building a new
 * SimpleDateFormat on each call so that no formatter is shared between threads. Reading tries the
 * pattern with milliseconds first, then the one without, and gives 0 for null, blank or unreadable
 * text.
 */
package com.brivirix.hd3.domain.extension

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The chat server's time format: ISO-8601 in UTC, with milliseconds unless [withoutMillis].
 */
private fun chatDateFormat(withoutMillis: Boolean) =
    SimpleDateFormat(if (withoutMillis) "yyyy-MM-dd'T'HH:mm:ss'Z'" else "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        // Needed because the pattern writes a literal Z; without it, device-zone times would be
        // labelled as UTC.
        timeZone = TimeZone.getTimeZone("UTC")
    }

fun Long.toChatDate(withoutMillis: Boolean): String = chatDateFormat(withoutMillis).format(this)

/**
 * Reads a chat server time, with or without milliseconds; 0 when it cannot be read.
 */
fun String?.toChatDateLong(): Long {
    if (this.isNullOrBlank()) return 0
    return runCatching { chatDateFormat(false).parse(this)!!.time }
        .recoverCatching { chatDateFormat(true).parse(this)!!.time }
        .getOrDefault(0)
}

@JvmName("parseChatDateLong")
fun toChatDateLong(value: String?): Long = value.toChatDateLong()
