/*
 * Turns an HTTP 494 response whose JSON body carries a block code into an NFALBizBlockIOException;
 * all other responses pass through unchanged.
 */
package com.brivirix.service.network

import okhttp3.Interceptor
import okhttp3.Response

class Biz494BodyCaptureInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.code != 494) {
            return response
        }
        val bodyText = runCatching {
            // peekBody copies up to 1 MiB without consuming the body, so the response can still be
            // returned intact.
            response.peekBody(MAX_BIZ_BODY_BYTES).string()
        }.getOrNull()
        val code = normalizeBiz494Code(parseNfalBizCode(bodyText))
        if (isNfalBizCode(code)) {
            // Closed here because the caller never receives this response.
            response.close()
            throw NFALBizBlockIOException(code!!)
        }
        return response
    }

    companion object {
        private const val MAX_BIZ_BODY_BYTES = 1L * 1024L * 1024L
    }
}
