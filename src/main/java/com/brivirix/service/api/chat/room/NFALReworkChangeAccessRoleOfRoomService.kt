/*
 * Updates a chat room's access role on the server with a multipart form, but skips the request
 * when the cached room already has the requested role. executeInternal reads the room from the
 * chat repository, builds the form, calls updateChatRoom synchronously and returns the server's
 * isUpdated flag or throws.
 */
package com.brivirix.service.api.chat.room

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.ChatRoomAccessRole
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import okhttp3.MultipartBody

class NFALReworkChangeAccessRoleOfRoomService(serviceUrl: String, domainFactory: DomainFactory):
    NFALBaseService<NFALReworkChangeAccessRoleOfRoomService.Param, Boolean>(serviceUrl, domainFactory, true) {

    private val chatRepository = domainFactory.getChatAppManager().chatRepository

    data class Param(val chatRoomId: Long, val accessRole: ChatRoomAccessRole?)

    override fun executeInternal(account: AccountEntity, params: Param): Boolean {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        var updated = false
        val chatRoom = chatRepository.getChatRoom(params.chatRoomId)
        // Only send the role when it differs from the locally known one
        val accessRole = if (chatRoom != null && chatRoom.accessRole == params.accessRole)  {
            null
        } else params.accessRole

        /**
         * A null role adds no form part and leaves updated false, whether it was requested as null
         * or dropped because it matched.
         */
        accessRole?.let {
            builder.addFormDataPart("access_role", it.value)
            updated = true
        }

        /**
         * With nothing to send, the call reports success without contacting the server.
         */
        if (!updated) {
            return true
        }

        val requestBody = builder.build()
        val response = createChat(account).updateChatRoom(params.chatRoomId, requestBody).execute()
        if (response.isSuccessful) {
            val body = response.body()
                ?: throw NFALException(
                    NFALErrorCode.ErrorNetworkIssue,
                    response.toString(),
                    NxHttpResponseException(response.code(), response.message())
                )
            // A successful reply without responseData or isUpdated is raised as a network issue
            // rather than returned as false.
            return body.responseData?.isUpdated
                ?: throw throwNetworkIssue(response)
        } else {
            // Failed statuses go to throwError, which must not return, since every path here has
            // to yield a Boolean.
            throwError(response)
        }
    }
}
