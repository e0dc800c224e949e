/*
 * Fetches a dark web login redirect URL for the account's workspace and adds the device's language
 * to it as a "lang" query parameter. A 401 response is thrown as AuthenticationFailedException,
 * which lets the base execute refresh the token and retry once. Any other unsuccessful outcome
 * returns null.
 */
package com.brivirix.service.api

import android.content.Context
import android.net.Uri
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationFailedException
import com.brivirix.service.model.DarkWebMobileRequest
import java.net.HttpURLConnection
import java.util.Locale

class NFALDarkWebLoginService(val context: Context, serviceUrl: String, domainFactory: DomainFactory) : NFALBaseService<Unit, String?>(serviceUrl, domainFactory, false) {

    override fun executeInternal(account: AccountEntity, params: Unit): String? {
        val service = createService(account)
        val nfalToken = domainFactory.nfalManager.findNFALTokenOrNull(account)

        if (nfalToken != null && nfalToken.workspaceId != null) {
            val workspaceId = nfalToken.workspaceId!!.toInt()
            val body = DarkWebMobileRequest(workspaceId.toString())
            val response = service.darkwebLogin(body).execute()

            if (response.isSuccessful) {
                // A 2xx response with an empty body is treated as a network issue.
                val result = response.body() ?: throw throwNetworkIssue(response)
                if (result.isReworkSuccessful) {
                    val data = result.responseData
                    if (data != null && data.redirectUrl != null) {
                        val redirectUrl = data.redirectUrl!!
                        val locale = Locale.getDefault()
                        // For example, a redirect ending in "?a=1" with locale language "ko"
                        // becomes "...?a=1&lang=ko".
                        return Uri.parse(redirectUrl)
                            .buildUpon()
                            .appendQueryParameter("lang", locale.language)
                            .toString()
                    }
                    // Reached when the service reports success but no redirect URL is present.
                    throw NPDebug.shouldNotBeHere()
                }
            }

            // A 2xx response whose result is not successful skips this check and returns null.
            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                val errorMessage = response.message()
                throw AuthenticationFailedException(errorMessage)
            }

            return null
        }

        // Reached when the account has no token or no workspace id.
        throw NPDebug.shouldNotBeHere()
    }
}
