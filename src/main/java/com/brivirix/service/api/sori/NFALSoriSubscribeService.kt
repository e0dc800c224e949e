/*
 * Subscribes a uuid for the account's email address and reports whether the server's result text
 * says "subscribed". The request carries a callback URL derived from the service URL. It is run
 * synchronously with execute() on the calling thread. Failures throw, while a missing result only
 * gives false.
 */
package com.brivirix.service.api.sori

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.SoriSubscribeRequest

class NFALSoriSubscribeService(
    serviceUrl: String,
    domainFactory: DomainFactory
): NFALBaseService<String, Boolean>(serviceUrl, domainFactory) {
    /**
     * This is built once per instance. For example, a serviceUrl of X gives X/push/sori.
     */
    private val callbackUrl = "$serviceUrl/push/sori"

    override fun executeInternal(account: AccountEntity, uuid: String): Boolean {
        val emailAddress = account.emailAddress!!
        val requestParam = SoriSubscribeRequest(emailAddress, uuid, callbackUrl)

        val service = createService(account)
        val response = service.soriSubscribe(requestParam).execute()

        if (response.isSuccessful) {
            val body = response.body()
            // A successful status with an empty body throws NFALException with ErrorNetworkIssue,
            // carrying the HTTP code and message.
            body ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue, response.toString(), NxHttpResponseException(
                    response.code(),
                    response.message()
                )
            )

            if (body.isReworkSuccessful) {
                // A missing responseData returns false instead of throwing.
                val data = body.responseData ?: return false
                // Lowercasing makes the check case-insensitive, and contains matches a substring.
                // For example, "Subscribed OK" gives true.
                val result = data.result.lowercase()
                return result.contains("subscribed")
            }
        }
        // This is reached on a non-success status or when isReworkSuccessful is false. throwError
        // must not return, since there is no other exit.
        throwError(response)
    }
}
