/*
 * Asks the chat backend which of the given email addresses belong to existing users, in one
 * synchronous request. The reply is flattened into email-and-flag pairs, and HTTP or server-level
 * failures are thrown rather than returned.
 */
package com.brivirix.service.api.sori

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.SoriExistUsersRequest

class NFALSoriExistUsersService(serviceUrl: String, domainFactory: DomainFactory) : NFALBaseService<List<String>, List<Pair<String, Boolean>>>(serviceUrl, domainFactory)  {
    override fun executeInternal(account: AccountEntity, params: List<String>): List<Pair<String, Boolean>> {
        val emails = params
        val request = SoriExistUsersRequest(emails)
        val service = createService(account)
        val response = service.soriGetMemberExists(request).execute()
        if (response.isSuccessful) {
            // A successful status with an empty body is reported as a network issue with the
            // status code and message.
            val existResponse = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
            if (existResponse.isReworkSuccessful) {
                // With no payload no pairs are reported at all, rather than a false for each
                // address.
                val result = existResponse.responseData ?: return emptyList()
                // Pairs follow the order and contents of the server's result, not of params, so an
                // address the server omits has no entry.
                return result.result.map {
                    Pair(it.email, it.exists)
                }
            }
        }
        throwError(response)
    }
}
