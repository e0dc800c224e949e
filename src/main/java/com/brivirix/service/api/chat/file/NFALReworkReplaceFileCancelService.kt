/*
 * Cancels pending replace-file uploads in a chat room by sending the given digest list to the chat
 * service in one synchronous call. It reports success only when the server confirms it: a missing
 * body, missing response data or any result code other than 200 ends in an exception, so the
 * method never returns false.
 */
package com.brivirix.service.api.chat.file

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.ReplaceFileUploadCancelRequest

class NFALReworkReplaceFileCancelService(serviceUrl: String, domainFactory: DomainFactory)
    : NFALBaseService<NFALReworkReplaceFileCancelService.Param, Boolean>(serviceUrl, domainFactory) {

    data class Param(val roomId: Long,
                     val replaceFileDigestList: List<String>)

    override fun executeInternal(account: AccountEntity, params: Param): Boolean {
        val service = createChat(account)
        val response = service.cancelUploadFile(
                params.roomId,
                ReplaceFileUploadCancelRequest(params.replaceFileDigestList)
        ).execute()

        if (response.isSuccessful) {
            val body = response.body()
                    ?: throw NFALException(NFALErrorCode.ErrorNetworkIssue, response.toString(),
                            NxHttpResponseException(response.code(), response.message()))
            val result = body.responseData
                    ?: throw throwNetworkIssue(response)

            // A successful HTTP status alone is not enough; a body result such as 404 falls
            // through to the error path below.
            if (result.result == 200) {
                return true
            }
        }

        response.throwError()
    }
}
