/*
 * Fetches how many new chat notifications the account has, passing an optional cursor through to a
 * synchronous request. The count is the only value returned; HTTP and server-level failures are
 * thrown.
 */
package com.brivirix.service.api.sori

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.SoriGetNotificationRequest

class NFALSoriGetNotificationsService(serviceUrl: String, domainFactory: DomainFactory) : NFALBaseService<String?, Int>(serviceUrl, domainFactory)  {
    override fun executeInternal(account: AccountEntity, params: String?): Int {
        val email = account.emailAddress!!
        // A null cursor is forwarded as null rather than replaced.
        val lastCursor = params
        val request = SoriGetNotificationRequest(email, lastCursor)
        val service = createService(account)
        val response = service.soriGetNotifications(request).execute()
        if (response.isSuccessful) {
            val getResponse = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
            if (getResponse.isReworkSuccessful) {
                // A missing payload is read as zero new notifications, the same as a genuine empty
                // count.
                val result = getResponse.responseData ?: return 0
                return result.nrOfNewNotifications
            }
        }
        // Reached when the HTTP status fails or isReworkSuccessful is false.
        throwError(response)
    }
}
