/*
 * Fetches the per-sender classification map for a saved account since a given timestamp,
 * optionally limited to a set of senders, and returns it paired with a Long from the reply. The
 * request is built from the account's own lowercased address and executed synchronously. The reply
 * is then unwrapped in two stages, first the HTTP body and then its payload, and the payload's
 * toList conversion yields the result.
 */
package com.brivirix.service.api.inbox

import android.content.Context

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.extension.toChatDate
import com.brivirix.hd3.domain.model.focused.InboxClassify
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.InboxClassifyRequest

class NFALInboxClassifyService(
    val context: Context,
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALInboxClassifyService.Param, Pair<Long, Map<String, InboxClassify>>>(
    serviceUrl, domainFactory
) {

    override fun executeInternal(account: AccountEntity, params: Param): Pair<Long, Map<String, InboxClassify>> {
        // An unsaved account fails fast with IllegalArgumentException before any network call.
        // After this check, emailAddress is still forced with !!, so a null address throws.
        require(account.isSaved()) { "Invalid account" }

        val service = createService(account)
        val accountEmail = account.emailAddress!!.lowercase()
        val defaultDate = false
        // A null senders set is passed into the request as is.
        val request = InboxClassifyRequest(accountEmail, params.lastUpdated.toChatDate(defaultDate), params.senders)

        val response = service.inboxClassify(request).execute()

        if (response.isSuccessful) {
            val apiResponse = response.body()
                ?: throw NFALException(NFALErrorCode.ErrorNetworkIssue,
                    "$response",
                    NxHttpResponseException(response.code(), response.message())
                )
            // A missing payload means the response does not fit this endpoint, and it is treated
            // as unreachable.
            val inboxClassifyResponse =
                apiResponse.responseData
                    ?: throw NPDebug.shouldNotBeHere()

            // A payload that cannot be turned into the pair is handled the same way as a missing
            // one.
            return inboxClassifyResponse.toList() ?: throw NPDebug.shouldNotBeHere()
        } else {
            response.throwError()
        }
    }

    data class Param(
        val senders: Set<String>?,
        val lastUpdated: Long
    )
}
