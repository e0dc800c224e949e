/*
 * Creates the IllegalStateException that a caller throws on a branch it should never reach.
 */
package com.brivirix.hd3.domain.debug

/**
 * Marks a branch the caller should never reach.
 */
object NPDebug {
    @JvmStatic
    fun shouldNotBeHere(): Throwable = IllegalStateException("should not be here")
}
