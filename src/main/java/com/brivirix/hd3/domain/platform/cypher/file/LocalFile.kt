/*
 * Backs IFile with a java.io.File and hands each call to it. The class is open, and UriIFile
 * extends it.
 */
package com.brivirix.hd3.domain.platform.cypher.file

import android.net.Uri
import java.io.File
import java.io.InputStream
import java.io.OutputStream

/**
 * A file on disk as an [IFile].
 */
open class LocalFile(val file: File) : IFile {
    override fun exists(): Boolean = file.exists()

    override fun length(): Long = file.length()

    override fun delete(): Boolean = file.delete()

    override fun createNewFile(): Boolean {
        // Parent directories are made first because File.createNewFile throws when the parent is
        // missing, and an existing file still gives false.
        file.parentFile?.mkdirs()
        return file.createNewFile()
    }

    override fun newBufferedInputStream(): InputStream = file.inputStream().buffered()

    override fun newBufferedOutputStream(): OutputStream {
        // As in createNewFile, parents are made first, and the stream replaces any existing
        // content rather than appending to it.
        file.parentFile?.mkdirs()
        return file.outputStream().buffered()
    }

    /**
     * Gives a file: URI built from the path.
     */
    override fun getContentUri(): String = Uri.fromFile(file).toString()
}
