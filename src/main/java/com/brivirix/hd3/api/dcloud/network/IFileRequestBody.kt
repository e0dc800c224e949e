/*
 * Streams the file to the sink in 8 KB reads and reports whole percents computed from the file
 * length. For example, a 20,000-byte file reports 40 after the first 8,192 bytes, then 81, then
 * 100.
 */
package com.brivirix.hd3.api.dcloud.network

import com.brivirix.hd3.domain.platform.cypher.file.IFile
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * An upload body that streams [file] and reports the percentage sent to [onProgress] each time
 * it changes.
 */
class IFileRequestBody(
    private val file: IFile,
    private val mediaType: MediaType?,
    private val onProgress: (Int) -> Unit
) : RequestBody() {
    override fun contentType(): MediaType? = mediaType

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        // The total is at least 1, so an empty file cannot cause a division by zero; such a file
        // reports nothing, because its first read returns -1.
        val total = contentLength().coerceAtLeast(1)
        var sent = 0L
        // Starting at -1 guarantees that the first chunk reports, even when it rounds down to 0.
        var percent = -1
        file.newBufferedInputStream().use { input ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                sink.write(buffer, 0, read)
                sent += read
                val now = (sent * 100 / total).toInt()
                if (now != percent) {
                    percent = now
                    onProgress(now)
                }
            }
        }
    }
}
