/*
 * Sends an email and one-time code to the verify endpoint for the given account and turns the
 * reply into an NFALRequestVerifier. It returns null when the reply carries no verifier. The HTTP
 * client comes from createService, which the base class supplies.
 */
package com.brivirix.service.api.workspace

import android.content.Context

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.nfal.NFALRequestVerifier
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.VerifyOTPRequest

class NFALVerifyOTPService(
    val context: Context,
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALVerifyOTPService.Param, NFALRequestVerifier?>(serviceUrl, domainFactory) {

    override fun executeInternal(account: AccountEntity, params: Param): NFALRequestVerifier? {
        val request = VerifyOTPRequest(params.email, params.otp)
        val service = createService(account)
        val response = service.verifyOtp(request).execute()

        // Non-success responses are handed to throwError before the body is read.
        if (!response.isSuccessful) {
            response.throwError()
        }

        // A successful response without a body is reported as a network-issue NFALException that
        // carries the HTTP code and message.
        val apiBase = response.body() ?: throw NFALException(
            NFALErrorCode.ErrorNetworkIssue,
            response.toString(),
            NxHttpResponseException(response.code(), response.message())
        )

        // A missing responseData or requestVerifier yields null rather than an error, so callers
        // must handle a missing verifier.
        return apiBase.responseData?.requestVerifier?.let {
            NFALRequestVerifier(it)
        }
    }

    data class Param(val email: String, val otp: String)
}
