/*
 * Holds a single shared code, and each report overwrites the last. It can be read from any thread
 * but set only through report.
 */
package com.lansavik.foundation.session

/**
 * The business block the server last reported, for the app's gate screen to show.
 */
object BizGate {
    @Volatile
    var reportedCode: Int? = null
        private set

    fun report(code: Int) {
        reportedCode = code
    }
}
