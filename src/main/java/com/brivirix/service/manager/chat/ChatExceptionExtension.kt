/*
 * Logs any caught exception and returns it as an NFALException: existing ones pass through
 * unchanged, IOException becomes ErrorNetworkIssue, and all others become ErrorUnknown, with the
 * original kept as the cause.
 */
package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import java.io.IOException
import timber.log.Timber

fun Exception.handleNFALException(): Throwable = when (this) {
    is NFALException -> {
        Timber.wtf(this)
        this
    }
    is IOException -> {
        Timber.wtf(this)
        NFALException(NFALErrorCode.ErrorNetworkIssue, cause = this)
    }
    else -> {
        Timber.wtf(this)
        NFALException(NFALErrorCode.ErrorUnknown, cause = this)
    }
}

/**
 * The distinct JVM name stops this from clashing with the extension above, which compiles to the
 * same static signature taking an Exception.
 */
@JvmName("handleNFALExceptionOf")
fun handleNFALException(e: Exception): Throwable = e.handleNFALException()
