/*
 * Wraps an API reply of code, message, total and payload, handing out the payload only when code
 * is 200 and otherwise raising an error.
 */
package com.brivirix.service.model

import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.exception.NFALResponseCode

open class ReworkApiBase<DATA>(
        val code: Int = -1,
        val message: String? = null,
        val total: Long = -1L,
        val data: DATA?
): HttpResponse<DATA> {
    override val isReworkSuccessful: Boolean
        get() = code == 200

    /**
     * Each read on a non-200 reply throws with message and code in its text, so the default code
     * -1 always fails.
     */
    override val responseData get() = if (isReworkSuccessful) data else throw NFALException(
            NFALErrorCode.ErrorResponse, "$message, code=$code",
            responseCode = NFALResponseCode.of(code)
    )

    override fun toString(): String {
        return "ReworkApi(code=$code, message=$message, data=$data)"
    }
}
