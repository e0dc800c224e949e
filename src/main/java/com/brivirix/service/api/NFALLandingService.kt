/*
 * Requests a landing URL for an email address from the service without account authentication,
 * using a type value that must support landing. The type is checked once at construction; each
 * executeInternal call builds a new API client, sends one landing request and turns the response
 * into a URL or an NFALException.
 */
package com.brivirix.service.api

import android.content.Context
import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.oauth.NFALType
import com.brivirix.service.model.LandingRequest
import com.brivirix.service.model.LandingResponse
import com.brivirix.service.network.ReworkServiceApi

class NFALLandingService(
    private val context: Context,
    private val nfalType: NFALType,
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseNoAuthService<NFALLandingService.Param, String>(serviceUrl, domainFactory) {

    /**
     * A type that does not support landing is rejected when the object is built, so
     * executeInternal never sends a landing call for it.
     */
    init {
        if (!nfalType.isSupportLanding()) throw NPDebug.shouldNotBeHere()
    }

    override fun executeInternal(params: Param): String? {
        val email = params.email
        val redirectType = params.redirectType
        val schema = params.schema
        val reworkApi = createService()
        val landingResponse = reworkApi.landing(nfalType.value, LandingRequest(email, redirectType, schema)).execute()
        // A non-successful HTTP status goes to throwError before the body is read.
        if (!landingResponse.isSuccessful) throwError(landingResponse)

        val result = landingResponse.body() ?:
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, "$landingResponse", NxHttpResponseException(landingResponse.code(), landingResponse.message()))

        if (result.isReworkSuccessful) {
            // A body flagged successful but without responseData yields null rather than an error.
            return result.responseData?.url
        } else {
            throw NFALException(NFALErrorCode.ErrorResponse, "$landingResponse", NxHttpResponseException(landingResponse.code(), landingResponse.message()))
        }
    }

    data class Param(
        val email: String?,
        val redirectType: String?,
        val schema: String?,
    )
}
