/*
 * Asks the chat service whether a file with a given name exists in a room. It returns that file as
 * ChatRemoteFile, or null when the service says it does not exist. A missing body or payload
 * raises a network-issue error, and a failed response goes to throwError.
 */
package com.brivirix.service.api.chat.file

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.ChatRemoteFile
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.ReworkFileExistResponse
import com.brivirix.service.remap.toRemote

class NFALReworkExistFileService(
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALReworkExistFileService.Param, ChatRemoteFile?>(serviceUrl, domainFactory, true) {

    data class Param(
        val roomId: Long,
        val fileName: String
    )

    override fun executeInternal(account: AccountEntity, params: Param): ChatRemoteFile? {
        val service = createChat(account)
        val response = service.fileExistCheck(params.roomId, params.fileName).execute()
        if (response.isSuccessful) {
            // A successful response with no body is still treated as a failure, carrying the HTTP
            // code and message.
            val baseModel = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
            val result: ReworkFileExistResponse = baseModel.responseData ?: throw throwNetworkIssue(response)
            // A false result means the file is absent. Returning null, not throwing, lets callers
            // tell absence apart from a request failure.
            if (!result.result) {
                return null
            }
            // The room id comes from params because the mapping takes it as an argument.
            return result.toRemote(params.roomId)
        } else {
            response.throwError()
        }
    }
}
