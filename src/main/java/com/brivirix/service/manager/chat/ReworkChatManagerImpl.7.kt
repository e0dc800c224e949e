package com.brivirix.service.manager.chat

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.chat.ChatAppManager
import com.brivirix.hd3.domain.chat.FcmNotificationHandler
import com.brivirix.hd3.domain.chat.ReworkChatBroadcaster
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.entity.ChatRoomEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.interactor.interactors.ObservableChannels
import com.brivirix.hd3.domain.interactor.interactors.ObservableChatComments
import com.brivirix.hd3.domain.interactor.interactors.ObservableChatMembers
import com.brivirix.hd3.domain.interactor.interactors.ObservableChatMessages
import com.brivirix.hd3.domain.interactor.interactors.ObservableChatParentMessage
import com.brivirix.hd3.domain.interactor.interactors.ObservableChatRead
import com.brivirix.hd3.domain.interactor.interactors.ObservableChatRoom
import com.brivirix.hd3.domain.interactor.interactors.ObservableChatTyping
import com.brivirix.hd3.domain.interactor.interactors.ObservableReworkChat
import com.brivirix.hd3.domain.model.PrimaryChannelId
import com.brivirix.hd3.domain.model.chat.ChatFindMemberStatus
import com.brivirix.hd3.domain.model.chat.ChatMemberStatus
import com.brivirix.hd3.domain.model.chat.ChatRemoteRoom
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.repository.ChatAppRepository
import com.brivirix.service.api.chat.room.NFALReworkChatConvertRoomService
import com.brivirix.service.api.chat.room.NFALReworkGetRoomService
import com.brivirix.service.api.chat.room.NFALReworkInviteMemberService
import com.brivirix.service.api.chat.room.NFALReworkLeaveMemberService
import kotlinx.coroutines.withContext
import java.util.Collections

private const val TAG = "rework-chat"

/**
 * Server-backed chat manager. Room, member and conversion calls go to chatEndpoint for the
 * workspace account or the given account, and every failure is rethrown through
 * handleNFALException.
 */
class ReworkChatManagerImpl(
    private val accountRepository: AccountRepository,
    val chatRepository: ChatAppRepository,
    private val chatEndpoint: String,
    internal val domainFactory: DomainFactory
) : ChatAppManager, ReworkChatBroadcaster, FcmNotificationHandler {
    /**
     * Every create method appends its observable here, and it stays until removeObservable is
     * called. The list is synchronized because registration and removal can come from different
     * threads.
     */
    internal val observableChatList = Collections.synchronizedList(mutableListOf<ObservableReworkChat>())

    /**
     * Change chat to rework-channel
     */
    override suspend fun convertToChannel(chatRoomId: Long, displayName: String): ChatRoomEntity {
        val account = accountRepository.getWorkspaceAccount()

        val chatRoomService = NFALReworkChatConvertRoomService(chatEndpoint, domainFactory)
        val room = try {
            // The new primary id is made on the client and sent with the request, so the converted
            // room can be found by it afterwards.
            val newId = PrimaryChannelId.create()
            val parameter =
                NFALReworkChatConvertRoomService.Param(chatRoomId, displayName, newId)

            // A false result carries no cause, so it is reported as ErrorUnknown.
            if (!chatRoomService.execute(account, parameter)) {
                throw NFALException(
                    NFALErrorCode.ErrorUnknown
                )
            }

            // The room is looked up by the id this call generated, not by chatRoomId.
            val remote = findChatRoomByPrimaryId(newId.primaryId) ?: throw NPDebug.shouldNotBeHere()

            // broadcast msg
            broadcastChange(chatRoomId, null)

            remote
        } catch (e: Exception) {
            // The NFALException thrown above is also caught here and passed through
            // handleNFALException.
            throw handleNFALException(e)
        }

        return try {
            // The local row is read by the id of the room found after conversion, which may differ
            // from chatRoomId. A missing row counts as an internal error.
            chatRepository.getChatRoom(room.chatRoomId) ?: throw NPDebug.shouldNotBeHere()
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    /**
     * Receive chat-room information from server.
     * it contains membership information.
     * insert or update it in db.
     */
    override suspend fun getRoom(chatRoomId: Long): ChatRemoteRoom? {
        val account = accountRepository.getWorkspaceAccount()

        val chatRoomService = NFALReworkGetRoomService(chatEndpoint, domainFactory)
        try {
            // When the server returns no room, null is returned and the database is left
            // untouched.
            val room = chatRoomService.execute(account, chatRoomId) ?: return null
            // A room the account is not a member of, or has left, is rejected before anything is
            // written, so it is never stored locally.
            if (room.selfMemberStatus == ChatMemberStatus.NoExist || room.selfMemberStatus == ChatMemberStatus.Leave) {
                LogTimber.tag(TAG).i("getRoom [${room.chatRoomId}] : memberStatus (${room.selfMemberStatus}) ")
                throw NFALException(NFALErrorCode.ErrorNotExistOrLeaveMember, chatRoomId = room.chatRoomId)
            }

            // The row is inserted or updated depending on whether it exists. A null emailAddress
            // throws here, and that error is also passed through handleNFALException.
            withContext(dispatcher) {
                if (chatRepository.getChatRoom(room.chatRoomId) == null) {
                    chatRepository.insertRoom(account.id, account.emailAddress!!, room)
                } else {
                    chatRepository.updateChatRoom(account.id, account.emailAddress!!, room)
                }
            }
            return room
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    override fun createChatRoomObservable(
        accountId: Long,
        chatRoomId: Long
    ): ObservableChatRoom {
        return ObservableChatRoom(accountId, chatRoomId, false, chatRepository).apply {
            observableChatList.add(this)
            LogTimber.tag(TAG).v("<<<<< add chat-room observable - roomId:$chatRoomId, size:${observableChatList.size}")
        }
    }

    override fun createChatRoomChangeObservable(
        accountId: Long,
        chatRoomId: Long
    ): ObservableChatRoom {
        // Differs from createChatRoomObservable only in the third argument, true instead of false.
        return ObservableChatRoom(accountId, chatRoomId, true, chatRepository).apply {
            observableChatList.add(this)
            LogTimber.tag(TAG).v("<<<<< add chat-room observable - roomId:$chatRoomId, size:${observableChatList.size}")
        }
    }

    override fun createChatParentMessageObservable(accountId: Long, chatRoomId: Long, parent: ChatParent): ObservableChatParentMessage {
        return ObservableChatParentMessage(accountId, chatRoomId, parent, chatMessageRepository).apply {
            observableChatList.add(this)
            LogTimber.tag(TAG).v("<<<<< add chat-parentMessage observable - roomId:$chatRoomId, size:${observableChatList.size}")
        }
    }

    override fun createChatCommentsObservable(accountId: Long, chatRoomId: Long, parent: ChatParent): ObservableChatComments {
        return ObservableChatComments(accountId, chatRoomId, parent, chatCommentRepository).apply {
            observableChatList.add(this)
            LogTimber.tag(TAG).v("<<<<< add chat-comments observable - roomId:$chatRoomId, size:${observableChatList.size}")
        }
    }

    /**
     * Each call builds and registers a new instance, and unlike the other create methods it logs
     * nothing.
     */
    override fun createOrGetChannelRoomObservable(): ObservableChannels {
        return ObservableChannels(chatRepository).apply {
            observableChatList.add(this)
        }
    }

    override fun createChatMembersObservable(accountId: Long, chatRoomId: Long): ObservableChatMembers {
        return ObservableChatMembers(accountId, chatRoomId, chatRepository).apply {
            observableChatList.add(this)
            LogTimber.tag(TAG).v("<<<<< add chat-members observable - roomId:$chatRoomId, size:${observableChatList.size}")
        }
    }

    override fun createChatTypingObservable(accountId: Long, chatRoomId: Long): ObservableChatTyping {
        return ObservableChatTyping(accountId, chatRoomId, chatRepository).apply {
            observableChatList.add(this)
            LogTimber.tag(TAG).v("<<<<< add chat-typing observable - roomId:$chatRoomId, size:${observableChatList.size}")
        }
    }

    override fun createChatReadObservable(accountId: Long, chatRoomId: Long): ObservableChatRead {
        return ObservableChatRead(accountId, chatRoomId, chatRepository).apply {
            observableChatList.add(this)
            LogTimber.tag(TAG).v("<<<<< add chat-read observable - roomId:$chatRoomId, size:${observableChatList.size}")
        }
    }

    override fun createChatMessageObservable(accountId: Long, chatRoomId: Long, parent: ChatParent): ObservableChatMessages {
        return ObservableChatMessages(accountId, chatRoomId, parent, chatMessageRepository).apply {
            observableChatList.add(this)
            LogTimber.tag(TAG).v("<<<<< add chat-message observable - roomId:$chatRoomId, size:${observableChatList.size}")
        }
    }

    override fun removeObservable(observable: ObservableReworkChat) {
        // Nothing happens when the observable was never registered or was already removed, but the
        // log line is still written.
        observableChatList.remove(observable)
        LogTimber.tag(TAG).v(">>>> remove chat observable - ${observable.roomId}")
    }

    override fun leaveMember(
        account: AccountEntity,
        chatRoomId: Long,
        members: List<String>
    ): Boolean {
        // An empty list returns false without a request.
        if (members.isEmpty()) {
            return false
        }

        val service = NFALReworkLeaveMemberService(chatEndpoint, domainFactory)
        return try {
            val parameter = NFALReworkLeaveMemberService.Param(chatRoomId, members)
            service.execute(account, parameter)
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    override fun inviteMember(
        account: AccountEntity,
        chatRoomId: Long,
        members: List<Pair<String, ChatFindMemberStatus>>
    ): Boolean {
        // An empty list returns false without a request.
        if (members.isEmpty()) {
            return false
        }

        val service = NFALReworkInviteMemberService(chatEndpoint, domainFactory)
        return try {
            val parameter = NFALReworkInviteMemberService.Param(chatRoomId, members)
            service.execute(account, parameter)
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }
}
