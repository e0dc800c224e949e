/*
 * Wraps an IFile as an OkHttp request body that reports the file's length and streams the file's
 * bytes into the sink.
 */
package com.brivirix.service.api.chat.file

import com.brivirix.hd3.domain.platform.cypher.file.IFile
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

fun IFile.asRequestBody(contentType: MediaType? = null): RequestBody {
    val file = this
    return object : RequestBody() {
        override fun contentType() = contentType
        override fun contentLength() = file.length()
        override fun writeTo(sink: BufferedSink) {
            // use closes the source after the copy, so each writeTo call opens its own fresh
            // stream.
            val stream = file.newBufferedInputStream()
            stream.source().use { source -> sink.writeAll(source) }
        }
    }
}
