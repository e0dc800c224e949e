package com.brivirix.hd3.domain.exception

import com.brivirix.hd3.domain.model.chat.ChatResult

/**
 * The error of every NFAL, chat and cloud-storage call: an [errorCode], the server's business
 * [responseCode] or [errorCodeName] where it gave one, and for chat the room and result concerned.
 */
open class NFALException @JvmOverloads constructor(
    val errorCode: NFALErrorCode,
    message: String? = null,
    cause: Throwable? = null,
    val responseCode: NFALResponseCode? = null,
    val errorCodeName: String? = null,
    val chatRoomId: Long? = null,
    val result: ChatResult? = null,
) : Exception(message ?: errorCode.name, cause)
