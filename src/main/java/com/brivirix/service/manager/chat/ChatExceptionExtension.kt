package com.brivirix.service.manager.chat

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import java.io.IOException

/**
 * Always logs, then returns an NFALException; existing ones pass through unwrapped.
 */
fun Exception.handleNFALException(): Throwable = when (this) {
    is NFALException -> {
        LogTimber.wtf(this)
        this
    }
    is IOException -> {
        LogTimber.wtf(this)
        // IO failures become network errors, and the original exception is kept as the cause.
        NFALException(NFALErrorCode.ErrorNetworkIssue, cause = this)
    }
    else -> {
        LogTimber.wtf(this)
        NFALException(NFALErrorCode.ErrorUnknown, cause = this)
    }
}

@JvmName("handleNFALExceptionOf")
fun handleNFALException(e: Exception): Throwable = e.handleNFALException()
