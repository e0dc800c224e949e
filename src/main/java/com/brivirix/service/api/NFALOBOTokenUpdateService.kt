/*
 * Obtains an OBO token for an account from the network manager and posts it to the service,
 * returning whether the service accepted it. The receive host auth is fetched first because the
 * token lookup takes it as input, and the token is sent in an OBOTokenRequest as a plain string.
 */
package com.brivirix.service.api

import android.content.Context
import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.manager.NetworkManager
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationFailedException
import com.brivirix.service.model.OBOTokenRequest
import com.brivirix.service.network.ReworkServiceApi
import java.net.HttpURLConnection
import timber.log.Timber

class NFALOBOTokenUpdateService(
    val context: Context,
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<Unit, Boolean>(serviceUrl, domainFactory) {
    private val accountRepository: AccountRepository = domainFactory.accountRepository
    private val networkManager: NetworkManager = domainFactory.networkManager

    override fun executeInternal(account: AccountEntity, params: Unit): Boolean {
        val recvHostAuth = accountRepository.getOrCreateHostAuthRecv(account)
        val accessToken = networkManager.retrieveOBOToken(account, recvHostAuth)

        // With no token no request is made; the failure is only logged under the OBOToken tag and
        // reported as false, not thrown.
        if (accessToken == null) {
            Timber.tag("OBOToken").w("Failed to refresh oboToken!!!")
            return false
        }

        val oboTokenRequest = OBOTokenRequest(accessToken.toInsecureString())

        // Each call builds a new API client for the given account.
        val api = createService(account)
        val oboTokenResponse = api.oboToken(oboTokenRequest).execute()
        if (oboTokenResponse.isSuccessful) {
            val result = oboTokenResponse.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue, "$oboTokenResponse", NxHttpResponseException(
                    oboTokenResponse.code(), oboTokenResponse.message()
                )
            )
            if (result.isReworkSuccessful) {
                return true
            }
        } else if (oboTokenResponse.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw AuthenticationFailedException(oboTokenResponse.message())
        }
        return false
    }
}
