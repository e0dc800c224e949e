/*
 * Sends one synchronous check request for the address in Param and returns the valid flag from the
 * reply payload. An HTTP error, an empty body or a missing payload each ends in a thrown exception
 * rather than a false result.
 */
package com.brivirix.service.api.inbox

import android.content.Context

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.CheckInboxClassifyRequest

class NFALCheckInboxClassifyService(
    val context: Context,
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALCheckInboxClassifyService.Param, Boolean>(serviceUrl, domainFactory) {

    override fun executeInternal(account: AccountEntity, params: Param): Boolean {
        val service = createService(account)
        val accountEmail = params.accountEmail.lowercase()
        val request = CheckInboxClassifyRequest(accountEmail)

        val response = service.checkInboxClassify(request).execute()

        if (response.isSuccessful) {
            val apiResponse = response.body()
                ?: throw NFALException(NFALErrorCode.ErrorNetworkIssue,
                    "$response",
                    NxHttpResponseException(response.code(), response.message()))

            val responseData =
                apiResponse.responseData
                    ?: throw NPDebug.shouldNotBeHere()

            return responseData.valid

        } else {
            // throwError can never return normally, because this branch has no value of its own to
            // give back; every unsuccessful reply ends here.
            response.throwError()
        }
    }

    data class Param(val accountEmail: String)
}
