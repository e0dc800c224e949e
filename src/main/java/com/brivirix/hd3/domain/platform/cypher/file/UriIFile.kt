/*
 * Treats a picked URI as a LocalFile at the URI's path, while getContentUri hands out the URI
 * itself instead of a file: URI built from that path.
 */
package com.brivirix.hd3.domain.platform.cypher.file

import android.net.Uri
import com.brivirix.hd3.domain.manager.FileManager
import java.io.File

/**
 * A file the user picked, known by its [uri] and display [name]; a file: URI is read from its
 * path.
 */
class UriIFile(private val fileManager: FileManager, val name: String, val uri: Uri) : LocalFile(File(uri.path!!)) {
    override fun getContentUri(): String = uri.toString()
}
