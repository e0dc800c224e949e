/*
 * ProgressInterceptor finds this callback as a request tag and calls it on each write.
 */
package com.brivirix.hd3.domain.model

/**
 * Told how much of an upload's body has been written.
 */
fun interface FileUploadProgressCallback {
    fun onProgress(bytesWritten: Long, contentLength: Long)
}
