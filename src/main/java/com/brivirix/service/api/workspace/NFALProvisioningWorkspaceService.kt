/*
 * Reads the feature configuration of the account's current workspace from the server and maps it
 * into an NFALWorkspaceProvision. The workspace id comes from the account's stored token, so that
 * token must already carry one. Every missing field in the reply is replaced by a fixed default,
 * and an unsuccessful reply is turned into an exception by throwError.
 */
package com.brivirix.service.api.workspace

import android.content.Context

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.nfal.NFALWorkspaceProvision
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.ProvisioningWorkspaceRequest

class NFALProvisioningWorkspaceService(
    val context: Context,
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<Unit, NFALWorkspaceProvision>(serviceUrl, domainFactory) {
    override fun executeInternal(account: AccountEntity, params: Unit): NFALWorkspaceProvision {
        // A stored token without a workspace id is treated as an impossible state and throws
        // NPDebug.shouldNotBeHere().
        val workspaceId =  domainFactory.nfalManager.findNFALToken(account).workspaceId ?: throw NPDebug.shouldNotBeHere()
        val service = createService(account)
        val request = ProvisioningWorkspaceRequest(workspaceId.toInt())
        val response = service.provisioning(request).execute()

        if (response.isSuccessful) {
            // A 2xx reply with no body is reported as a network issue, carrying the response text,
            // status code and message.
            val base = response.body() ?: throw NFALException(NFALErrorCode.ErrorNetworkIssue, response.toString(), NxHttpResponseException(response.code(), response.message()))
            val provision = base.responseData
            // A body whose responseData or config is null throws rather than producing defaults.
            val result = provision?.config ?: throw NPDebug.shouldNotBeHere()
            // Arguments are positional, so their order must match the constructor. Null flags
            // default to false, except sharedContacts and crmContacts editable, which default to
            // true. The language defaults to "Korean" and both ranges default to 3. If the whole
            // ai block is null, all four ai flags become false and its language and ranges take
            // their defaults.
            return NFALWorkspaceProvision(
                result.priorityInbox ?: false,
                result.enableChat ?: false,
                result.enableOrgChart ?: false,
                result.ai?.summary ?: false,
                result.ai?.signature ?: false,
                result.ai?.extraction ?:false,
                result.ai?.agent ?: false,
                result.sharedContacts ?: true,
                result.ai?.outputLanguage ?: "Korean",
                result.enableOfficemail ?: false,
                result.ai?.summaryRange ?: 3,
                result.ai?.extractionRange ?: 3,
                result.crmContacts?.editable ?: true,
                result.spamSniper?.editable ?: false,
            )
        } else {
            // This call ends the function without a return value, so throwError must never return
            // normally.
            response.throwError()
        }
    }
}
