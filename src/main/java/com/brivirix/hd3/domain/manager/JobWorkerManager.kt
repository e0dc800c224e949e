/*
 * None of the three requests suspends or returns a value.
 */
package com.brivirix.hd3.domain.manager

/**
 * The app's background jobs that this library asks for.
 */
interface JobWorkerManager {
    fun updateOboToken(accountId: Long)

    fun updateDevice(accountId: Long, useDelay: Boolean)

    fun restartChat()
}
