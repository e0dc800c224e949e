/*
 * Callers branch on the three cases; only FailedWithCode carries a ChatResultCode and the local
 * row id.
 */
package com.brivirix.hd3.domain.model.chat

import com.brivirix.hd3.domain.entity.ChatItemRawId

/**
 * How sending or writing a chat item ended; a failure with a code names the local row it left.
 */
sealed class ChatResult {
    data object Success : ChatResult()

    data object Failed : ChatResult()

    data class FailedWithCode(val code: ChatResultCode, val rawId: ChatItemRawId) : ChatResult()
}
