/*
 * Sets or clears a chat room's archive flag on the server and returns the server's isUpdated
 * value. It posts a multipart form to updateChatRoom every time, with no check against local
 * state.
 */
package com.brivirix.service.api.chat.room

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import okhttp3.MultipartBody

class NFALReworkChangeToArchiveService(serviceUrl: String, domainFactory: DomainFactory):
    NFALBaseService<NFALReworkChangeToArchiveService.Param, Boolean>(serviceUrl, domainFactory) {

    data class Param(val chatRoomId: Long, val archive: Boolean)

    override fun executeInternal(account: AccountEntity, params: Param): Boolean {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        /**
         * The Boolean is sent as the text true or false.
         */
        builder.addFormDataPart("archive", params.archive.toString())

        val requestBody = builder.build()
        val response = createChat(account).updateChatRoom(params.chatRoomId, requestBody).execute()
        if (response.isSuccessful) {
            // A successful status with an empty body becomes NFALException with ErrorNetworkIssue,
            // carrying the HTTP code and message.
            val body = response.body()
                ?: throw NFALException(
                    NFALErrorCode.ErrorNetworkIssue,
                    response.toString(),
                    NxHttpResponseException(response.code(), response.message())
                )
            // A missing responseData or isUpdated is also treated as a network issue, so false can
            // only come from the server.
            return body.responseData?.isUpdated
                ?: throw throwNetworkIssue(response)
        } else {
            throwError(response)
        }
    }
}
