package com.brivirix.hd3.domain.manager

/**
 * The app's text conversions.
 */
interface StringManager {
    /**
     * A chat message's HTML as plain text.
     */
    fun chatMessageToText(html: String): String
}
