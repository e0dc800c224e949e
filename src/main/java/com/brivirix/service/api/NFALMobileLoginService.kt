/*
 * Asks the authenticated service for a mobile login redirect URL for one account, scoped to the
 * current workspace id and the web path of the type given at construction. Only a 401 status
 * raises AuthenticationFailedException, and a successful status without a body raises
 * NFALException; every other outcome, including a body flagged unsuccessful, ends in a null
 * result.
 */
package com.brivirix.service.api

import android.content.Context
import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.WebPathType
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationFailedException
import com.brivirix.service.model.LoginMobileRequest
import com.brivirix.service.model.LoginMobileResponse
import com.brivirix.service.network.ReworkServiceApi
import java.net.HttpURLConnection

class NFALMobileLoginService(
    val context: Context,
    val type: WebPathType,
    serviceUrl: String,
    domainFactory: DomainFactory,
) : NFALBaseService<Unit, String?>(serviceUrl, domainFactory){
    override fun executeInternal(account: AccountEntity, params: Unit): String? {
        val loginRequest = LoginMobileRequest(
            domainFactory.licenseManager.currentWorkspaceId.toString(),
            type.path
        )

        val api = createService(account)
        val loginResponse = api.mobileLogin(loginRequest).execute()
        if (loginResponse.isSuccessful) {
            val result = loginResponse.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue, "$loginResponse", NxHttpResponseException(
                    loginResponse.code(), loginResponse.message()
                )
            )
            if (result.isReworkSuccessful) {
                return result.responseData?.redirectUrl
            }
        } else if (loginResponse.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw AuthenticationFailedException(loginResponse.message())
        }
        return null
    }
}
