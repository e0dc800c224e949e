/*
 * createEvent parses one chunk at a time, so callers pass chunks in order, append each Answer's
 * content, and stop at Done.
 */
package com.brivirix.hd3.domain.model

import org.json.JSONObject

/**
 * The office vault's streamed answer: each server-sent `data:` chunk is a JSON object whose
 * "type" is "answer" (a piece of the answer text in "content") or "done".
 */
object OfficeVault {
    sealed class Event {
        data class Answer(val content: String) : Event()

        object Done : Event()
    }

    /**
     * The event a chunk holds, or null for one this app does not show.
     */
    fun createEvent(chunk: String): Event? {
        // Malformed JSON gives null rather than an exception.
        val json = runCatching { JSONObject(chunk) }.getOrNull() ?: return null
        // optString yields an empty string for a missing key, so a chunk without content becomes
        // an empty Answer.
        return when (json.optString("type")) {
            "answer" -> Event.Answer(json.optString("content"))
            "done" -> Event.Done
            else -> null
        }
    }
}
