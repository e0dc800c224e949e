/*
 * Pushes a batch of sender priority changes for a saved account to the backend and returns the
 * server's boolean result. Each InboxClassify in Param is reduced to its sender and raw priority
 * value before the request is sent synchronously. A failed status, an empty body or a missing
 * payload is thrown rather than reported as false.
 */
package com.brivirix.service.api.inbox

import android.content.Context

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.focused.InboxClassify
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.InboxClassifyChange
import com.brivirix.service.model.UpdateInboxClassifyRequest

class NFALUpdateInboxClassifyService(
    val context: Context,
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALUpdateInboxClassifyService.Param, Boolean>(
    serviceUrl, domainFactory
) {

    override fun executeInternal(account: AccountEntity, params: Param): Boolean {
        // An unsaved account is rejected with IllegalArgumentException before the address is
        // forced with !!, as in the fetch call.
        require(account.isSaved()) { "Invalid account" }

        val service = createService(account)
        val accountEmail = account.emailAddress!!.lowercase()
        // Order and duplicates are kept as given, and an empty list still sends a request with no
        // changes.
        val changes = params.changes.map { InboxClassifyChange(it.sender, it.priority.value) }
        val request = UpdateInboxClassifyRequest(accountEmail, changes)

        val response = service.updateClassify(request).execute()

        if (response.isSuccessful) {
            val apiResponse = response.body()
                ?: throw NFALException(NFALErrorCode.ErrorNetworkIssue,
                    "$response",
                    NxHttpResponseException(response.code(), response.message())
                )
            val inboxClassifyResponse =
                apiResponse.responseData
                    ?: throw NPDebug.shouldNotBeHere()

            return inboxClassifyResponse.result
        } else {
            response.throwError()
        }
    }

    data class Param(
        val changes: List<InboxClassify>
    )
}
