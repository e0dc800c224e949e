/*
 * Sends an e-mail's identifiers to a chat room's open-comment endpoint and returns the server's
 * reply as a ChatRemoteMessage. executeInternal builds the request, makes one blocking call, and
 * copies the response data field by field into the message. A failed status goes to throwError,
 * and a success without a body or data is raised as a network issue.
 */
package com.brivirix.service.api.chat.comment

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.extension.toChatDate
import com.brivirix.hd3.domain.extension.toChatDateLong
import com.brivirix.hd3.domain.model.chat.ChatItemFlags
import com.brivirix.hd3.domain.model.chat.ChatItemType
import com.brivirix.hd3.domain.model.chat.ChatRemoteMessage
import com.brivirix.hd3.domain.model.chat.OpenChatComment
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.ReworkChatOpenCommentRequest

class NFALReworkOpenCommentService(
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALReworkOpenCommentService.Param, ChatRemoteMessage>(serviceUrl, domainFactory, true) {
    /**
     * chatRoomId is both the room the request targets and the room recorded on the returned
     * message.
     */
    data class Param(val chatRoomId: Long, val info: OpenChatComment)

    override fun executeInternal(account: AccountEntity, params: Param): ChatRemoteMessage {
        val service = createChat(account)
        /**
         * The e-mail's internet message id is sent as the content id, with its primary id and its
         * creation time.
         */
        val request = ReworkChatOpenCommentRequest(
            contentId = params.info.internetMessageId,
            primaryId = params.info.primaryId,
            createTime = params.info.createTime.toChatDate(false)
        )
        val response = service.openComment(chatRoomId = params.chatRoomId, comment = request).execute()
        if (response.isSuccessful) {
            // A successful status with no body is still an error, and it carries the HTTP code and
            // message.
            val body = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )
            val data = body.responseData ?: throw throwNetworkIssue(response)

            return with(data) {
                // The arguments are positional and must match ChatRemoteMessage's constructor
                // order. The fourth argument is an empty string, a missing commentCount becomes 0,
                // and the six trailing slots are null. Both timestamps are converted from the
                // response format to long values.
                ChatRemoteMessage(
                    id,
                    primaryId,
                    sender,
                    "",
                    ChatItemType.of(type),
                    createTime.toChatDateLong(),
                    updateTime.toChatDateLong(),
                    ChatItemFlags.of(status),
                    content_id,
                    params.chatRoomId,
                    commentCount ?: 0,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
                )
            }
        } else {
            throwError(response)
        }
    }
}
