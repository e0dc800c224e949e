/*
 * Turns the numeric code of a GraphQL error into the matching domain exception, or null when the
 * code has no mapping. Three codes map directly. Any other code is normalised and then looked up
 * as a workspace biz status.
 */
package com.brivirix.service.extension

import com.apollographql.apollo.api.Error
import com.brivirix.hd3.domain.exception.NFALBizBlockException
import com.brivirix.hd3.domain.exception.NFALDuplicateDeviceIdException
import com.brivirix.hd3.domain.exception.NFALWorkspaceCloseException
import com.brivirix.hd3.domain.model.workspace.WorkspaceActivate
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationRequiredException
import com.brivirix.service.network.normalizeBiz494Code

import java.math.BigDecimal

/**
 * Maps a GraphQL error code to an exception; returns null for codes with no mapping.
 */
fun BigDecimal.throwError(error: Error): Exception? {
    // toInt drops any fraction, so a code such as 600.5 is matched as 600.
    return when (this.toInt()) {
        600 -> AuthenticationRequiredException(error.message)
        603 -> NFALDuplicateDeviceIdException(error.message)
        700 -> NFALWorkspaceCloseException(error.message)
        else -> {
            // This is the same value as the when subject. It is read again so it can be passed on
            // by name.
            val code = this.toInt()
            // Falls back to the raw code when normalizeBiz494Code returns null.
            val normalizeBizCode = normalizeBiz494Code(code) ?: code
            // Only codes that resolve to a biz status become a block exception.
            val bizStatus = WorkspaceActivate.bizStatusOf(normalizeBizCode)
            // For example, when the normalised code gives a status, the exception carries that
            // code, not the raw one.
            if (bizStatus != null) {
                NFALBizBlockException(normalizeBizCode, bizStatus, message = error.message)
            } else null
        }
    }
}
