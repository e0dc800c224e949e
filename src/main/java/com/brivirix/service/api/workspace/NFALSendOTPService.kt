/*
 * Asks the server to send a code to the given address and converts the reply into an
 * NFALOTPExpiresIn stamped with local times. An empty responseData yields null rather than an
 * error, so callers must handle null.
 */
package com.brivirix.service.api.workspace

import android.content.Context

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.nfal.NFALOTPExpiresIn
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.SendOTPRequest

class NFALSendOTPService(
    val context: Context,
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<String, NFALOTPExpiresIn?>(serviceUrl, domainFactory) {
    override fun executeInternal(account: AccountEntity, params: String): NFALOTPExpiresIn? {
        val request = SendOTPRequest(params)
        val service = createService(account)
        val response = service.sendOtp(request).execute()

        if (response.isSuccessful) {
            val base = response.body() ?: throw NFALException(NFALErrorCode.ErrorNetworkIssue, response.toString(), NxHttpResponseException(response.code(), response.message()))
            val otp = base.responseData ?: return null
            // The third value is always the local time plus 300000 ms, whatever the server sends.
            // The server's otpExpiresIn is scaled by 1000, so 180 becomes 180000. The clock is
            // read twice, so the two stamps can differ slightly.
            return NFALOTPExpiresIn(
                otp.email,
                System.currentTimeMillis(),
                System.currentTimeMillis() + 300000,
                (otp.otpExpiresIn * 1000).toLong()
            )
        } else {
            // This call ends the function, so throwError must never return normally.
            response.throwError()
        }
    }
}
