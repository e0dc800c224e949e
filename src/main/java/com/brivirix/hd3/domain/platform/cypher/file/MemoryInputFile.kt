/*
 * Serves a byte array as a read-only IFile: it always exists, cannot be created, deleted or
 * written, and each input stream reads the whole array from the start.
 */
package com.brivirix.hd3.domain.platform.cypher.file

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * Bytes held in memory, readable as an [IFile].
 */
class MemoryInputFile(private val data: ByteArray) : IFile {
    override fun exists(): Boolean = true

    override fun length(): Long = data.size.toLong()

    override fun delete(): Boolean = false

    override fun createNewFile(): Boolean = false

    override fun newBufferedInputStream(): InputStream = ByteArrayInputStream(data)

    override fun newBufferedOutputStream(): OutputStream = throw UnsupportedOperationException("read only")

    /**
     * The key comes from the object's identity hash, not from its bytes.
     */
    override fun getContentUri(): String = "memory:${System.identityHashCode(this)}"
}
