/*
 * Updates one member's settings in a chat room, either its favorite flag or its notification
 * settings. Each Param variant builds its own ReworkChatRoomUpdateMemberRequest, and
 * executeInternal sends it to updateMember with the room id. It then returns the server's
 * isUpdated flag. Missing body or responseData on a 2xx reply is an error, and a failed status
 * goes to throwError.
 */
package com.brivirix.service.api.chat.user

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.notification.ChatNotificationAttr
import com.brivirix.hd3.domain.model.notification.ChatNotificationStatus
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.ReworkChatNotification
import com.brivirix.service.model.ReworkChatRoomUpdateMemberRequest

class NFALReworkUpdateChatMemberService(serviceUrl: String, domainFactory: DomainFactory) :
    NFALBaseService<NFALReworkUpdateChatMemberService.Param, Boolean>(
        serviceUrl,
        domainFactory
    ) {

    /**
     * Because Param is sealed, executeInternal deals only with these two kinds of update. The room
     * id travels as a separate updateMember argument and never goes into the request.
     */
    sealed interface Param {
        val chatRoomId: Long

        fun createRequest(): ReworkChatRoomUpdateMemberRequest

        /**
         * Only favorite is set here. The first request argument is passed as null, so one call
         * changes either the favorite flag or the notification settings, never both.
         */
        data class FavoriteParam(override val chatRoomId: Long, val favorite: Boolean) : Param {
            override fun createRequest(): ReworkChatRoomUpdateMemberRequest {
                return ReworkChatRoomUpdateMemberRequest(
                    null,
                    favorite = favorite
                )
            }
        }

        /**
         * attrs may be empty. With status On it is ignored, and for any other status an empty list
         * sends message, reaction and mention all as false.
         */
        data class NotificationParam(
            override val chatRoomId: Long,
            val status: ChatNotificationStatus,
            val attrs: List<ChatNotificationAttr>
        ) : Param {

            /**
             * "enabled" is false only when status is Off. Each per-kind flag comes from isOn.
             */
            override fun createRequest(): ReworkChatRoomUpdateMemberRequest {
                return ReworkChatRoomUpdateMemberRequest(
                    notification = ReworkChatNotification(
                        enabled = status != ChatNotificationStatus.Off,
                        message = isOn(ChatNotificationAttr.Message),
                        reaction = isOn(ChatNotificationAttr.Reaction),
                        mention = isOn(ChatNotificationAttr.Mention)
                    ),
                    favorite = null
                )
            }

            /**
             * With status On every attribute counts as on, whatever attrs holds. For any other
             * status, only the attributes listed in attrs are on. So Off with attrs [Mention]
             * sends enabled=false, mention=true, message=false and reaction=false.
             */
            fun isOn(attr: ChatNotificationAttr): Boolean {
                if (status == ChatNotificationStatus.On) {
                    return true
                }

                return attrs.contains(attr)
            }
        }
    }

    override fun executeInternal(account: AccountEntity, params: Param): Boolean {
        val request = params.createRequest()
        val service = createChat(account)
        // The call is synchronous, so this blocks the calling thread until the server replies.
        val response = service.updateMember(params.chatRoomId, request).execute()

        if (response.isSuccessful) {
            val responseData = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(
                    response.code(),
                    response.message()
                )
            )

            val result = responseData.responseData ?: throw throwNetworkIssue(response)

            // isUpdated is returned as sent, so a false value comes back as a normal result rather
            // than an exception.
            return result.isUpdated
        } else {
            response.throwError()
        }
    }
}
