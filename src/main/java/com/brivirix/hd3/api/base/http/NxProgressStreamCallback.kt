/*
 * As NxProgressOutputStream calls it, process receives the running total of bytes, not the size of
 * one write.
 */
package com.brivirix.hd3.api.base.http

/**
 * Told as a stream is written: once before, after each write with the bytes so far, once at the
 * end.
 */
interface NxProgressStreamCallback {
    fun begin()

    fun process(count: Int)

    fun end()
}
