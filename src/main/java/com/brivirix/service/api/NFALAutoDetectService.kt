/*
 * Calls the autodiscover endpoint with the given string and turns the reply into an
 * NFALAutoDetectedServer through toResult. It runs through the base class's execute, which checks
 * connectivity first; this subclass keeps the default of no retry.
 */
package com.brivirix.service.api

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.nfal.NFALAutoDetectedServer
import com.brivirix.service.remap.toResult

class NFALAutoDetectService(
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseNoAuthService<String, NFALAutoDetectedServer>(serviceUrl, domainFactory) {
    override fun executeInternal(params: String): NFALAutoDetectedServer? {
        val service = createAutodetect()
        val response = service.autodetect(params).execute()

        // A non-2xx status and a missing body are both reported as ErrorNetworkIssue, with the
        // status code and message kept in the cause.
        if (!response.isSuccessful) {
            val errorPath = response.toString()
            val message = response.message()
            val statusCode = response.code()
            val throwable = NxHttpResponseException(statusCode, message)
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, errorPath, throwable)
        }

        val apiBase = response.body() ?: run {
            val errorPath = response.toString()
            val message = response.message()
            val statusCode = response.code()
            val throwable = NxHttpResponseException(statusCode, message)
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, errorPath, throwable)
        }

        return when {
            apiBase.isReworkSuccessful -> {
                // Returns null when a successful reply carries no responseData.
                apiBase.responseData?.toResult()
            }
            else -> {
                // Any reply whose isReworkSuccessful is false is handed to throwError with the raw
                // response.
                throwError(response)
            }
        }
    }
}
