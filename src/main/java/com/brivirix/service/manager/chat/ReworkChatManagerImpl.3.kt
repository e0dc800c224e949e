package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.chat.ChatAppManager
import com.brivirix.hd3.domain.chat.FcmNotificationHandler
import com.brivirix.hd3.domain.chat.ReworkChatBroadcaster
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.exception.NFALResponseCode
import com.brivirix.hd3.domain.manager.AppChangeNotifier
import com.brivirix.hd3.domain.model.chat.ChatFindMemberStatus
import com.brivirix.hd3.domain.model.chat.ChatPhoto
import com.brivirix.hd3.domain.model.chat.ChatRemoteRoom
import com.brivirix.hd3.domain.model.chat.ChatResultCode
import com.brivirix.hd3.domain.model.chat.ChatRoomAccessRole
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.service.api.chat.room.NFALReworkChatCreateRoomService
import com.brivirix.service.api.chat.room.NFALReworkChatDeleteRoomService
import com.brivirix.service.api.chat.room.NFALReworkUpdatePhotoOfRoomService
import com.brivirix.service.api.chat.room.NFALReworkUpdateRoomService
import com.brivirix.service.api.chat.user.NFALReworkChatExistUsersService
import kotlinx.coroutines.withContext

/**
 * Implements three interfaces. Every remote call uses the workspace account and a new service
 * built on chatEndpoint for that one call.
 */
class ReworkChatManagerImpl(
    private val accountRepository: AccountRepository,
    private val chatEndpoint: String,
    private val domainFactory: DomainFactory,
    private val appChangeNotifier: AppChangeNotifier
) : ChatAppManager, ReworkChatBroadcaster, FcmNotificationHandler {

    override suspend fun createRoom(request: ChatRemoteRoom): ChatResultCode {
        // The account is read outside the try, so a failure here reaches the caller as is and does
        // not go through handleNFALException.
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALReworkChatCreateRoomService(chatEndpoint, domainFactory)
        try {
            val result = service.execute(account, request)
            if (!result.isCreated) {
                return ChatResultCode.ErrorUnexpected
            }

            // Creation counts as Success only when getRoom also returns the new room. A created
            // room that cannot be fetched is reported as ErrorUnexpected.
            val room = getRoom(result.chatRoomId)
            if (room != null) {
                return ChatResultCode.Success
            }

            return ChatResultCode.ErrorUnexpected
        } catch (e: NFALException) {
            // A duplicated id or display name is reported to the caller instead of thrown
            if (e.errorCode == NFALErrorCode.ErrorResponse) {
                val responseCode = e.responseCode
                if (responseCode == NFALResponseCode.ChatRoomDuplicatedPrimaryId ||
                    responseCode == NFALResponseCode.ChatRoomDuplicatedDisplayName) {
                    return ChatResultCode.ErrorDuplicateName
                }
            }

            // Any other NFALException, including other error responses, is rethrown after passing
            // through handleNFALException. This catch sits before the generic one so the duplicate
            // check runs first.
            throw handleNFALException(e)
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    override suspend fun deleteRoom(chatRoomId: Long): Boolean {
        val account = accountRepository.getWorkspaceAccount()

        val service = NFALReworkChatDeleteRoomService(chatEndpoint, domainFactory)
        try {
            val result = service.execute(account, NFALReworkChatDeleteRoomService.Param(chatRoomId))
            // A false result returns before the local cleanup, so local room data stays as it was.
            if (!result) {
                return false
            }

            // Drop the local copies of the room and notify listeners
            withContext(getDispatcher()) {
                getChatRepository().deleteChatRoom(chatRoomId)
                invalidateUnreadCount()
                getBrowseCommentsRepository().deleteChatRoom(chatRoomId)
                getBrowseMentionsRepository().deleteChatRoom(chatRoomId)
                // A null second argument marks the room as gone for broadcast listeners.
                broadcastChange(chatRoomId, null)
                appChangeNotifier.notifyChatRoomChange(account.id, chatRoomId)
            }
            // At this point the result is always true.
            return result
        } catch (e: Exception) {
            // Failures in the local cleanup above are also mapped through handleNFALException. In
            // that case the remote delete has already succeeded.
            throw handleNFALException(e)
        }
    }

    override suspend fun updateChatPhoto(
        chatRoomId: Long,
        chatPhoto: ChatPhoto
    ): Boolean {
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALReworkUpdatePhotoOfRoomService(chatEndpoint, domainFactory)
        try {
            val result =
                service.execute(account, NFALReworkUpdatePhotoOfRoomService.Param(chatRoomId, chatPhoto))
            if (!result) {
                return false
            }

            // The update returns true only when the room can still be fetched afterwards.
            val room = getRoom(chatRoomId)
            return room != null
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    override suspend fun updateRoom(
        chatRoomId: Long,
        name: String,
        description: String,
        photo: ChatPhoto?,
        accessRole: ChatRoomAccessRole?
    ): ChatResultCode {
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALReworkUpdateRoomService(chatEndpoint, domainFactory)
        try {
            val result = service.execute(
                account,
                NFALReworkUpdateRoomService.Param(
                    chatRoomId,
                    name,
                    description,
                    photo,
                    accessRole
                )
            )

            if (!result) {
                return ChatResultCode.ErrorUnexpected
            }

            // As in createRoom, a successful update whose room cannot be fetched is reported as
            // ErrorUnexpected.
            val room = getRoom(chatRoomId)
            if (room != null) {
                return ChatResultCode.Success
            }

            return ChatResultCode.ErrorUnexpected
        } catch (e: NFALException) {
            // A duplicated id or display name is reported to the caller instead of thrown
            if (e.errorCode == NFALErrorCode.ErrorResponse) {
                val responseCode = e.responseCode
                if (responseCode == NFALResponseCode.ChatRoomDuplicatedPrimaryId ||
                    responseCode == NFALResponseCode.ChatRoomDuplicatedDisplayName) {
                    return ChatResultCode.ErrorDuplicateName
                }
            }

            throw handleNFALException(e)
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    override fun checkExistUsers(
        roomId: Long?,
        emails: List<String>
    ): List<Pair<String, ChatFindMemberStatus>> {
        // An empty list returns without reading the account or making any remote call.
        if (emails.isEmpty()) {
            return emptyList()
        }

        val account = accountRepository.getWorkspaceAccount()
        val service = NFALReworkChatExistUsersService(chatEndpoint, domainFactory)
        try {
            return service.execute(account, NFALReworkChatExistUsersService.Param(emails))
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

}
