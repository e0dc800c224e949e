/*
 * Requests a landing URL for a named service through the no-auth Rework API and returns it. An
 * HTTP failure or missing body raises ErrorNetworkIssue, and a body not marked successful raises
 * ErrorResponse, each carrying the HTTP code and message.
 */
package com.brivirix.service.api

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.service.network.ReworkServiceApi

class NFALZoomLandingService(serviceUrl: String, domainFactory: DomainFactory) :
    NFALBaseNoAuthService<NFALZoomLandingService.Param, String>(serviceUrl, domainFactory) {

    override fun executeInternal(params: Param): String? {
        val service: ReworkServiceApi = createService()
        val response = service
            .cloudLanding(params.serviceName, params.redirectType)
            .execute()

        if (!response.isSuccessful) {
            throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
        }

        // A 2xx response with no body is treated like a transport failure rather than returned as
        // null.
        val body = response.body() ?: throw NFALException(
            NFALErrorCode.ErrorNetworkIssue,
            response.toString(),
            NxHttpResponseException(response.code(), response.message())
        )

        if (body.isReworkSuccessful) {
            // Returns null when responseData is absent.
            return body.responseData?.url
        }

        // Reached only when the HTTP call succeeded but the body reports failure.
        throw NFALException(
            NFALErrorCode.ErrorResponse,
            response.toString(),
            NxHttpResponseException(response.code(), response.message())
        )
    }

    /**
     * redirectType may be null and is passed to cloudLanding unchanged.
     */
    data class Param(val serviceName: String, val redirectType: String?)
}
