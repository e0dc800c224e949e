/*
 * Answers provider token refresh requests by finding the stored account for the email address and
 * running NFALRefreshProviderTokenService for that account.
 */
package com.brivirix.service.api

import android.content.Context
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.oauth.AuthenticationResult
import com.brivirix.hd3.domain.oauth.IOAuthRefreshTokenRequester
import com.brivirix.hd3.domain.platform.cypher.SecureString
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationFailedException
import com.brivirix.service.api.graph.NFALRefreshProviderTokenService

class NFALOAuthRefreshAuthenticator(
    val factory: DomainFactory,
) : IOAuthRefreshTokenRequester {
    override fun requestRefresh(
        context: Context,
        emailAddress: String,
        providerId: String,
        refreshToken: SecureString?,
    ): AuthenticationResult {
        val repository = factory.accountRepository
        // An unknown email address ends in AuthenticationFailedException instead of a result.
        val account = repository.getAccount(emailAddress) ?: throw AuthenticationFailedException("Not Found account")
        val service = NFALRefreshProviderTokenService(account, factory)
        // The context, providerId and refreshToken arguments go unused here; the service is
        // invoked with null.
        return service(null)
    }
}
