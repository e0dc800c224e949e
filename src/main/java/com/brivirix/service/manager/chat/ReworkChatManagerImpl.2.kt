package com.brivirix.service.manager.chat

import android.content.Context
import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.chat.ChatAppManager
import com.brivirix.hd3.domain.chat.FcmNotificationHandler
import com.brivirix.hd3.domain.chat.ReworkChatBroadcaster
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.ChatPrimaryRoomId
import com.brivirix.hd3.domain.model.PrimarySimpleId
import com.brivirix.hd3.domain.model.chat.ChatMemberStatus
import com.brivirix.hd3.domain.model.chat.ChatRemoteRoom
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.repository.ChatAppRepository
import com.brivirix.service.api.chat.room.NFALReworkFindRoomService
import com.brivirix.service.api.chat.user.NFALReworkEnterMemberToRoomService
import com.brivirix.service.api.chat.user.NFALReworkLeaveMemberToRoomService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReworkChatManagerImpl(
    private val context: Context,
    val accountRepository: AccountRepository,
    val chatRepository: ChatAppRepository,
    private val chatEndpoint: String,
    private val domainFactory: DomainFactory,
) : ChatAppManager, ReworkChatBroadcaster, FcmNotificationHandler {

    override suspend fun existChatRoomByPrimaryId(primaryId: ChatPrimaryRoomId): Boolean {
        val workingAccount: AccountEntity = accountRepository.workspaceAccount
        val localRoom = chatRepository.findChatRoom(primaryId.primaryId)
        // A locally stored room answers without a network call.
        if (localRoom != null) {
            return true
        }

        val service = NFALReworkFindRoomService(chatEndpoint, domainFactory)
        try {
            val result = service.execute(workingAccount, primaryId)

            if (result != null) {
                withContext(dispatcher) {
                    // Only a room missing locally is inserted; an existing local row is left
                    // unchanged here.
                    if (chatRepository.getChatRoom(result.chatRoomId) == null) {
                        chatRepository.insertRoom(
                            workingAccount.id, workingAccount.emailAddress!!, result
                        )
                    }
                }
            }

            // save and return
            return result != null
        } catch (e: Exception) {
            throw e.handleNFALException()
        }
    }

    override suspend fun findChatRoomByPrimaryId(primaryId: String): ChatRemoteRoom? {
        val workingAccount: AccountEntity = accountRepository.workspaceAccount
        val service = NFALReworkFindRoomService(chatEndpoint, domainFactory)
        try {
            val result = service.execute(workingAccount, PrimarySimpleId.create(primaryId))
                ?: return null

            // A room the user has not joined or has left is treated as an error, and the room id
            // travels with the exception; nothing is stored locally in that case.
            if (result.selfMemberStatus == ChatMemberStatus.NoExist ||
                result.selfMemberStatus == ChatMemberStatus.Leave
            ) {
                LogTimber.tag("rework-chat")
                    .i("findRoom [${result.chatRoomId}] : memberStatus (${result.selfMemberStatus}) ")

                throw NFALException(
                    NFALErrorCode.ErrorNotExistOrLeaveMember, chatRoomId = result.chatRoomId,
                )
            }

            // Upsert: insert when the room is unknown locally, otherwise refresh it from the
            // server result. The account's email address must be non-null.
            withContext(dispatcher) {
                if (chatRepository.getChatRoom(result.chatRoomId) == null) {
                    chatRepository.insertRoom(
                        workingAccount.id,
                        workingAccount.emailAddress!!,
                        result,
                    )
                } else {
                    chatRepository.updateChatRoom(
                        workingAccount.id,
                        workingAccount.emailAddress!!,
                        result
                    )
                }
            }
            return result
        } catch (e: Exception) {
            throw e.handleNFALException()
        }
    }

    override suspend fun leaveRoom(chatRoomId: Long) {
        withContext(Dispatchers.IO) {
            // Leaving without a workspace account is reported as an unknown error rather than
            // skipped.
            val workingAccount = accountRepository.workspaceAccountOrNull
                ?: throw NFALException(NFALErrorCode.ErrorUnknown)

            val service = NFALReworkLeaveMemberToRoomService(chatEndpoint, domainFactory)
            try {
                val result = service.execute(
                    workingAccount,
                    NFALReworkLeaveMemberToRoomService.Param(chatRoomId = chatRoomId)
                )

                // Local cleanup runs only after the server confirms the leave. A false reply
                // throws, and that exception also passes through the mapping in the catch.
                if (result) {
                    withContext(dispatcher) {
                        leaveRoomLocal(chatRoomId, workingAccount)
                    }
                } else {
                    throw NFALException(NFALErrorCode.ErrorUnknown)
                }
            } catch (e: Exception) {
                throw e.handleNFALException()
            }
        }
    }

    /**
     * Not a suspend function, so the call blocks the caller. An unknown account key gives false
     * without contacting the server.
     */
    override fun enterRoom(accountKey: Long, chatRoomId: Long): Boolean {
        val workspaceAccount = accountRepository.getAccount(accountKey) ?: return false
        val service = NFALReworkEnterMemberToRoomService(chatEndpoint, domainFactory)
        try {
            return service.execute(
                workspaceAccount,
                NFALReworkEnterMemberToRoomService.Param(chatRoomId = chatRoomId)
            )
        } catch (e: Exception) {
            throw e.handleNFALException()
        }
    }
}
