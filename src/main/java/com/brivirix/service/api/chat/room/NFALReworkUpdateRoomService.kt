/*
 * Sends edits to a chat room's title, description, photo and access role as a multipart form.
 * Before building the form, it compares the requested values with the room the chat repository
 * stores locally and drops the ones that match, so only changed fields become parts. The photo is
 * added whenever hasChatPhoto is true. If no part remains, no request is made and true is
 * returned. Otherwise the response is handled the same way as a photo-only update: isUpdated on
 * success, a network-issue error when the body or data is missing, and throwError for failed
 * responses.
 */
package com.brivirix.service.api.chat.room

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.manager.FileManager
import com.brivirix.hd3.domain.model.chat.ChatPhoto
import com.brivirix.hd3.domain.model.chat.ChatRoomAccessRole
import com.brivirix.hd3.domain.repository.ChatAppRepository
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.api.chat.file.asRequestBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody

class NFALReworkUpdateRoomService(
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALReworkUpdateRoomService.Param, Boolean>(
    serviceUrl,
    domainFactory,
    true
) {
    private val fileManager: FileManager = domainFactory.fileManager
    private val chatRepository: ChatAppRepository = domainFactory.chatAppManager.chatRepository

    override fun executeInternal(account: AccountEntity, params: Param): Boolean {
        val requestBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)

        var title: String? = params.title
        var description: String? = params.description
        var accessRole: ChatRoomAccessRole? = params.accessRole

        // Only send the fields that differ from the locally stored room
        val chatRoom = chatRepository.getChatRoom(params.chatRoomId)
        // With no local copy of the room nothing is filtered, so title and description are always
        // sent, because Param makes them non-null.
        if (chatRoom != null) {
            // A missing stored name or description counts as "", so requesting "" for a room with
            // no description is treated as unchanged.
            val oldTitle = chatRoom.chatRoomDisplayName ?: ""
            val oldDescription = chatRoom.description ?: ""
            val oldAccessRole = chatRoom.accessRole

            title = if (oldTitle == title) {
                null
            } else {
                title
            }

            description = if (oldDescription == description) {
                null
            } else {
                description
            }

            // Equal roles, including both being null, leave accessRole null, so no access_role
            // part is added.
            accessRole = if (oldAccessRole == params.accessRole) {
                null
            } else {
                params.accessRole
            }
        }

        var isModified = false

        if (title != null) {
            isModified = true
            requestBuilder.addFormDataPart("display_name", title)
        }

        if (description != null) {
            isModified = true
            requestBuilder.addFormDataPart("description", description)
        }

        if (params.photo?.hasChatPhoto() == true) {
            val file = fileManager.createFile(params.photo.fileName, params.photo.file)
            requestBuilder.addFormDataPart(
                "photo", params.photo.fileName,
                file!!.asRequestBody(params.photo.contentType.toMediaTypeOrNull())
            )
            isModified = true
        }

        if (accessRole != null) {
            isModified = true
            requestBuilder.addFormDataPart("access_role", accessRole.value)
        }

        // This reports success without contacting the server when every field matched the local
        // room and no photo was given.
        if (!isModified) {
            return true
        }

        val request = requestBuilder.build()


        val api = createChat(account)
        val response = api.updateChatRoom(params.chatRoomId, request).execute()
        if (response.isSuccessful) {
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

    /**
     * Title and description are required, while photo and accessRole may be null; a null photo is
     * simply left out of the form.
     */
    data class Param(
        val chatRoomId: Long,
        val title: String,
        val description: String,
        val photo: ChatPhoto?,
        val accessRole: ChatRoomAccessRole?
    )
}
