/*
 * Swaps a tagged request's body for a wrapper whose writeTo counts each chunk as it passes to the
 * network sink, then reports the running total against the body's length. Requests without the
 * tag, or without a body, go through untouched.
 */
package com.brivirix.hd3.domain.model

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * Reports the upload of a request tagged with a [FileUploadProgressCallback] to that callback.
 */
class ProgressInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Callers must tag the request under the FileUploadProgressCallback class, since the
        // lookup is by that exact class.
        val callback = request.tag(FileUploadProgressCallback::class.java)
        val body = request.body
        if (callback == null || body == null) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().method(request.method, ProgressBody(body, callback)).build())
    }

    private class ProgressBody(val body: RequestBody, val callback: FileUploadProgressCallback) : RequestBody() {
        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun writeTo(sink: BufferedSink) {
            // When the length is unknown OkHttp uses -1, which the callback then receives as its
            // total.
            val total = contentLength()
            var written = 0L
            val counting = object : ForwardingSink(sink) {
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    written += byteCount
                    callback.onProgress(written, total)
                }
            }.buffer()
            body.writeTo(counting)
            counting.flush()
        }
    }
}
