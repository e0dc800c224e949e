/*
 * Uploads a new photo for one chat room. The photo's bytes are written to a file by the file
 * manager, wrapped as a multipart form part named "photo", and sent with the room id to the chat
 * API's update call. A successful response with both a body and response data yields the server's
 * isUpdated flag. A successful response that lacks either one becomes a network-issue error, and
 * an unsuccessful response is passed to throwError.
 */
package com.brivirix.service.api.chat.room

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.manager.FileManager
import com.brivirix.hd3.domain.model.chat.ChatPhoto
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.api.chat.file.asRequestBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody

class NFALReworkUpdatePhotoOfRoomService(
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALReworkUpdatePhotoOfRoomService.Param, Boolean>(
    serviceUrl,
    domainFactory,
    true
) {
    private val fileManager: FileManager = domainFactory.fileManager

    override fun executeInternal(account: AccountEntity, params: Param): Boolean {
        // The photo is first written to a file so it can be sent as the part's body. Its content
        // type string becomes the part's media type, or null if OkHttp cannot parse it.
        val file = fileManager.createFile(params.photo.fileName, params.photo.file)
        val requestBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "photo", params.photo.fileName,
                file!!.asRequestBody(params.photo.contentType.toMediaTypeOrNull())
            )

        val api = createChat(account)
        val response = api.updateChatRoom(params.chatRoomId, requestBuilder.build()).execute()
        if (response.isSuccessful) {
            // An empty body on a successful response is reported as a network issue that carries
            // the HTTP code and message.
            val base = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
            val result = base.responseData ?: throw throwNetworkIssue(response)
            return result.isUpdated
        }

        return throwError(response)
    }

    data class Param(
        val chatRoomId: Long,
        val photo: ChatPhoto
    )
}
