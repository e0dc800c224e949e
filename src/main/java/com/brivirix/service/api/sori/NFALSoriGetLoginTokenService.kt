/*
 * Logs the account into the chat backend with its display name and email, and wraps the returned
 * token and user id in a SoriToken. The validity window is computed from the device clock when the
 * reply arrives, not read from the response.
 */
package com.brivirix.service.api.sori

import android.util.Range
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.model.chat.SoriToken
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.SoriGetLoginTokenRequest

class NFALSoriGetLoginTokenService(serviceUrl: String, domainFactory: DomainFactory) : NFALBaseService<Unit, SoriToken>(serviceUrl, domainFactory)  {
    override fun executeInternal(account: AccountEntity, params: Unit): SoriToken {
        // Both display name and email must be set; a null in either throws before any request is
        // made.
        val displayName = account.displayName!!
        val email = account.emailAddress!!
        val secret = "YOUR_SORI_SECRET"
        val request = SoriGetLoginTokenRequest(displayName, email, secret)
        val service = createService(account)
        val response = service.soriLogin(request).execute()
        if (response.isSuccessful) {
            val loginResponse = response.body() ?: throw throwNetworkIssue(response)
            if (loginResponse.isReworkSuccessful) {
                val result = loginResponse.responseData ?: throw throwNetworkIssue(response)
                // For example, now = 1,000,000 gives a range from 1,000,000 to 2,800,000, since 30
                // * 60 * 1000 is 1,800,000 ms.
                val now = System.currentTimeMillis()
                // Token is treated as valid for 30 minutes
                val validRange = Range(now, now + 30 * 60 * 1000L)
                return SoriToken(result.token, result.userId, validRange)
            }
        }
        throwError(response)
    }
}
