package com.brivirix.service.manager.chat

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.chat.ChatAppManager
import com.brivirix.hd3.domain.chat.FcmNotificationHandler
import com.brivirix.hd3.domain.chat.ReworkChatBroadcaster
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.model.chat.AssignChatMember
import com.brivirix.hd3.domain.model.chat.ChatFindMemberStatus
import com.brivirix.hd3.domain.model.chat.ChatMemberStatus
import com.brivirix.hd3.domain.model.chat.ChatMemberType
import com.brivirix.hd3.domain.model.chat.ChatRemoteMember
import com.brivirix.hd3.domain.model.chat.ChatRoomAccessRole
import com.brivirix.hd3.domain.model.notification.ChatNotificationAttr
import com.brivirix.hd3.domain.model.notification.ChatNotificationStatus
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.repository.ChatMemberRepository
import com.brivirix.service.api.chat.room.NFALReworkChangeAccessRoleOfRoomService
import com.brivirix.service.api.chat.room.NFALReworkGetRoomMemberService
import com.brivirix.service.api.chat.user.NFALReworkSearchMemberService
import com.brivirix.service.api.chat.user.NFALReworkUpdateChatMemberService
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class ReworkChatManagerImpl(
        private val accountRepository: AccountRepository,
        private val chatMemberRepository: ChatMemberRepository,
        private val chatEndpoint: String,
        private val domainFactory: DomainFactory
) : ChatAppManager, ReworkChatBroadcaster, FcmNotificationHandler {

    /**
     * Returns (required, pending) in that order. Members whose type is Unknown are left out of the
     * initial split, but a result whose email matches one of them can still add it.
     */
    fun updateMemberState(results: List<Pair<String, ChatFindMemberStatus>>, list: List<ChatRemoteMember>): Pair<List<ChatRemoteMember>, List<ChatRemoteMember>> {
        val pendingMemebrs = mutableListOf<ChatRemoteMember>()
        val requiredMembers = mutableListOf<ChatRemoteMember>()
        // Starting lists come from each member's own status. The result loops below only add
        // members that are not already present.
        list.filter { it.type != ChatMemberType.Unknown && it.status == ChatMemberStatus.Pending }.let { pendingMemebrs.addAll(it) }
        list.filter { it.type != ChatMemberType.Unknown && it.status != ChatMemberStatus.Pending }.let { requiredMembers.addAll(it) }
        results.filter { it.second == ChatFindMemberStatus.Pending }
                .map { it.first }
                .forEach { email ->
                    val foundItem = list.firstOrNull { it.email.equals(email, true) }
                    if (foundItem != null && !pendingMemebrs.contains(foundItem)) {
                        // The photo comes from the local member record. If no record is found,
                        // photoUrl is set to null.
                        val entity = chatMemberRepository.findMember(-1L, foundItem.email)
                        // Status is forced to Pending because the search result marks this member
                        // as pending, whatever its own status says.
                        pendingMemebrs.add(foundItem.copy(status = ChatMemberStatus.Pending, photoUrl = entity?.avatarUrl))
                    }
                }

        results.filter { it.second == ChatFindMemberStatus.Yes }
                .map { it.first }
                .forEach { email ->
                    val foundItem = list.firstOrNull { it.email.equals(email, true) }
                    if (foundItem != null && !requiredMembers.contains(foundItem)) {
                        val entity = chatMemberRepository.findMember(-1L, foundItem.email)
                        requiredMembers.add(foundItem.copy(photoUrl = entity?.avatarUrl))
                    }
                }
        return Pair(requiredMembers, pendingMemebrs)
    }

    /**
     * The server is updated first, and the local repository is written only when the server
     * reports success. A false result leaves local state unchanged, and any failure is rethrown
     * through handleNFALException.
     */
    suspend fun updateRoomNotification(chatRoomId: Long, status: ChatNotificationStatus, attrs: List<ChatNotificationAttr>): Boolean {
        val account = accountRepository.getWorkspaceAccount()
        val updateChatApi = NFALReworkUpdateChatMemberService(chatEndpoint, domainFactory)
        try {
            val result = updateChatApi.execute(account,
                    NFALReworkUpdateChatMemberService.Param.NotificationParam(chatRoomId, status = status, attrs = attrs))

            if (!result) {
                return false
            }

            chatRepository.updateNotification(chatRoomId, status, attrs)
            return true
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    suspend fun changeAccessRole(chatRoomId: Long, accessRole: ChatRoomAccessRole): Boolean {
        val account = accountRepository.getWorkspaceAccount()
        val updateChatApi = NFALReworkChangeAccessRoleOfRoomService(chatEndpoint, domainFactory)
        try {
            val result = updateChatApi.execute(account,
                    NFALReworkChangeAccessRoleOfRoomService.Param(chatRoomId, accessRole))

            if (!result) {
                return false
            }

            // Local access role changes only after the server accepted the change.
            chatRepository.updateAccessRole(chatRoomId, accessRole)
            return true
        } catch (err: NFALException) {
            throw handleNFALException(err)
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    suspend fun updateRoomFavorite(chatRoomId: Long, favorite: Boolean): Boolean {
        val account = accountRepository.getWorkspaceAccount()
        val updateChatApi = NFALReworkUpdateChatMemberService(chatEndpoint, domainFactory)

        try {
            val result = updateChatApi.execute(account,
                    NFALReworkUpdateChatMemberService.Param.FavoriteParam(chatRoomId, favorite = favorite))

            if (!result) {
                return false
            }

            chatRepository.updateFavorite(chatRoomId, favorite)
            // Broadcast comes after the local write so listeners read the updated favorite.
            broadcastChange(chatRoomId, ChatBroadcastType.ChatRoom)
            return true
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    fun searchMember(keyword: String): List<ChatRemoteMember> {
        // An empty keyword returns without a network call. A keyword of only spaces is not empty
        // and is still sent.
        if (keyword.isEmpty()) {
            return emptyList()
        }

        val account = accountRepository.getWorkspaceAccount()
        val searchAPi = NFALReworkSearchMemberService(chatEndpoint, domainFactory)
        val result = try {
            searchAPi.execute(account, keyword)
        } catch (e: Exception) {
            throw handleNFALException(e)
        }

        return result
    }

    suspend fun assignMembersOfRoom(account: AccountEntity, chatRoomId: Long): AssignChatMember {
        val getMembersApi = NFALReworkGetRoomMemberService(chatEndpoint, domainFactory)
        val assignchatMember = try {
            // The fetch runs on syncDispatcher, and the local save below runs on dispatcher.
            withContext(syncDispatcher) {
                getMembersApi.execute(account, chatRoomId)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Exception) {
            throw handleNFALException(t)
        }

        // If the save fails after a successful fetch, the call still throws and the fetched
        // members are not returned.
        try {
            val ownerMembers = assignchatMember.chatMembers
            val chatMemberLastMessageIdOfRoom = assignchatMember.chatMemberLastMessageIds
            val lastReadMessageId = assignchatMember.lastReadMessageId
            withContext(dispatcher) {
                saveAssignedMembers(account, ownerMembers, chatRoomId, lastReadMessageId, chatMemberLastMessageIdOfRoom)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Exception) {
            throw handleNFALException(t)
        }

        return assignchatMember
    }

}
