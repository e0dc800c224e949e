/*
 * Forwards bytes to the wrapped stream, calls begin() on the first write, reports the running
 * total after every write, and calls end() once the wrapped stream has closed. For example, writes
 * of 10 and then 5 bytes report 10 and then 15. FilterOutputStream sends write(byte[]) to the
 * three-argument write, so those bytes are counted once. Closing without writing calls end()
 * without begin().
 */
package com.brivirix.hd3.api.base.http

import java.io.FilterOutputStream
import java.io.OutputStream

/**
 * Counts what is written to [out] and reports it to [l].
 */
class NxProgressOutputStream(out: OutputStream, private val l: NxProgressStreamCallback?) : FilterOutputStream(out) {
    private var count = 0
    private var begun = false

    override fun write(b: Int) {
        out.write(b)
        progress(1)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        out.write(b, off, len)
        progress(len)
    }

    override fun close() {
        super.close()
        l?.end()
    }

    private fun progress(len: Int) {
        if (!begun) {
            begun = true
            l?.begin()
        }
        count += len
        l?.process(count)
    }
}
