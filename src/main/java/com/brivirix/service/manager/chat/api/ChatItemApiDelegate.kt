/*
 * Runs chat-item network operations (reactions, fetch, rewrite, delete, write and edit) through
 * API lambdas supplied by the caller, then mirrors the results into the local repository and
 * notifies listeners. Most methods follow one path: load the local item or resolve an account,
 * call the remote side, then on `dispatcher` update the repository and broadcast a room change.
 * They also broadcast an item-level change when `broadcastType` is Message. Failures become
 * `NFALException`, either through `handleNFALException` or with a `FailedWithCode` that carries
 * the item's raw id. Writing stores the item locally before the network call, so a failed send can
 * be marked on that row.
 */
package com.brivirix.service.manager.chat.api

import com.google.android.mail.common.base.Strings
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.chat.ReworkChatBroadcaster
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.ChatItemEntity
import com.brivirix.hd3.domain.entity.ChatItemRawId
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.manager.NetworkManager
import com.brivirix.hd3.domain.model.chat.ChatItemFlags
import com.brivirix.hd3.domain.model.chat.ChatItemParentType
import com.brivirix.hd3.domain.model.chat.ChatReactionInput
import com.brivirix.hd3.domain.model.chat.ChatRemoteFile
import com.brivirix.hd3.domain.model.chat.ChatRemoteItem
import com.brivirix.hd3.domain.model.chat.ChatResult
import com.brivirix.hd3.domain.model.chat.ChatResultCode
import com.brivirix.hd3.domain.model.chat.LinkPreviewUrl
import com.brivirix.hd3.domain.model.chat.MentionMember
import com.brivirix.hd3.domain.model.chat.MessageWithMentions
import com.brivirix.hd3.domain.repository.ChatAppRepository
import com.brivirix.hd3.domain.repository.ChatItemRepository
import com.brivirix.service.api.chat.reaction.NFALReworkDeleteReactionService
import com.brivirix.service.api.chat.reaction.NFALReworkReactionService
import com.brivirix.service.manager.chat.handleNFALException
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import timber.log.Timber

/**
 * The type parameter lets `repository` hand back the concrete entity type, which is then passed
 * unchanged into callbacks such as `refreshChatItem` and `deleteChatItem`'s `callApi`.
 */
class ChatItemApiDelegate<T : ChatItemEntity>(
    private val chatEndpoint: String,
    private val domainFactory: DomainFactory,
    private val dispatcher: CoroutineDispatcher,
    val chatRoomRepository: ChatAppRepository,
    val repository: ChatItemRepository<T>,
    val chatBroadcaster: ReworkChatBroadcaster,
    val chatItemType: ChatItemParentType,
    val broadcastType: ChatBroadcastType,
) {

    /**
     * These managers and the account repository are read from `domainFactory` once, when the
     * delegate is constructed.
     */
    private val networkManager: NetworkManager = domainFactory.networkManager
    private val linkPreviewManager = domainFactory.linkPreviewManager
    internal val accountRepository = domainFactory.accountRepository
    private val mentionManager = domainFactory.mentionManager

    /**
     * Returns Failed when the item or the reacting account cannot be found. Otherwise it sends the
     * reaction and re-fetches the item through `refreshChatItem`, so the stored reactions come
     * from the server rather than being computed locally. Any exception is rethrown as an
     * ErrorUnexpected result tagged with the item's raw id.
     */
    suspend fun reaction(
        chatRawId: Long,
        reaction: ChatReactionInput,
        refreshChatItem: suspend (AccountEntity, T) -> ChatRemoteItem,
    ): ChatResult {
        val reactionService = NFALReworkReactionService(chatEndpoint, domainFactory)
        // Both lookups run on Dispatchers.IO, while the repository write further down runs on
        // `dispatcher`.
        val chatItem = withContext(Dispatchers.IO) {
            repository.findChatItemByRawId(chatRawId)
        } ?: return ChatResult.Failed

        val account = withContext(Dispatchers.IO) {
            reactionAccount(chatItem)
        } ?: return ChatResult.Failed
        val param = NFALReworkReactionService.Param(
            chatItem.chatRoomId,
            chatItemType,
            chatItem.serverId,
            reaction.type,
            reaction.data
        )
        try {
            reactionService.execute(account, param)
            val item = refreshChatItem(account, chatItem)
            // A null reaction list from the server is turned into an empty list, so
            // `reactionUpdate` always receives a non-null list.
            val reactions = item.reactions ?: emptyList()

            withContext(dispatcher) {
                reactionUpdate(chatItem, reactions)
            }
        } catch (e: Exception) {
            throw NFALException(
                NFALErrorCode.ErrorChatWithCode,
                cause = e,
                result = ChatResult.FailedWithCode(
                    ChatResultCode.ErrorUnexpected,
                    ChatItemRawId(chatItem.rawId)
                )
            )
        }

        return ChatResult.Success
    }

    /**
     * Returns without any effect when the item, the workspace primary email or the item's account
     * is missing. Unlike `reaction`, it does not re-fetch after the delete call; it computes the
     * new reaction list locally with `updateReaction`.
     */
    suspend fun clearReaction(
        chatRawId: Long
    ) {
        val chatItem = repository.findChatItemByRawId(
            chatRawId
        ) ?: return
        val clearReactionService = NFALReworkDeleteReactionService(chatEndpoint, domainFactory)
        val workspaceEmail = domainFactory.nfalManager.workspaceRepository.primaryEmail ?: return
        val account = accountRepository.getAccount(chatItem.accountKey) ?: return
        val param = NFALReworkDeleteReactionService.Param(
            chatItem.chatRoomId,
            chatItemType,
            chatItem.serverId
        )
        try {
            clearReactionService.execute(account, param)
            // The local list is computed only after the remote delete has succeeded, so a failed
            // call leaves stored reactions unchanged.
            val reactions = chatItem.updateReaction(
                workspaceEmail,
                null,
                true
            )

            withContext(dispatcher) {
                repository.updateReactions(chatItem.rawId, reactions)
                chatBroadcaster.broadcastChange(chatItem.chatRoomId, broadcastType)
                // The item-level broadcast is sent only for Message-type delegates; every other
                // type gets the room-level change alone.
                if (broadcastType == ChatBroadcastType.Message) {
                    chatBroadcaster.broadcastChangeItems(listOf(chatItem))
                }
            }
        } catch (e: Exception) {
            throw e.handleNFALException()
        }
    }

    /**
     * Not a suspend function, so `callApi` runs on the caller's thread. Returns null when no
     * workspace account exists and writes nothing locally.
     */
    fun existItem(
        callApi: (AccountEntity) -> ChatRemoteItem?,
    ): ChatRemoteItem? {
        val account = accountRepository.workspaceAccountOrNull ?: return null
        try {
            return callApi(account)
        } catch (e: Exception) {
            throw e.handleNFALException()
        }
    }

    /**
     * Upserts the remote result under the account id and room, then reloads it by server id so the
     * caller gets the stored entity rather than the remote model. Returns null if either the
     * account or the reloaded row is missing.
     */
    suspend fun getChatItem(
        chatRoomId: Long,
        callApi: (AccountEntity) -> ChatRemoteItem,
    ): ChatItemEntity? {
        val account = accountRepository.workspaceAccountOrNull ?: return null
        try {
            val result = callApi(account)
            return withContext(dispatcher) {
                repository.insertOrUpdateChatItem(account.id, chatRoomId, result)
                chatBroadcaster.broadcastChange(chatRoomId, broadcastType)
                val item = repository.findChatItemByServerId(result.serverId)

                if (item != null) {
                    if (broadcastType == ChatBroadcastType.Message) {
                        chatBroadcaster.broadcastChangeItems(listOf(item))
                    }
                }

                item
            }
        } catch (e: Exception) {
            throw e.handleNFALException()
        }
    }

    /**
     * Fails before any network call if the primary email, the item's account, the room's
     * `primaryId` or the item's `contentId` is missing or blank. For example, a deleted room gives
     * a null `primaryId`, so the method returns Failed.
     */
    suspend fun rewriteItem(
        chatRawId: Long,
        callApi: (ChatItemEntity, String, String, AccountEntity, LinkPreviewUrl?) -> ChatRemoteItem
    ): ChatResult {
        val chatItem = repository.findChatItemByRawId(
            chatRawId,
            true
        ) ?: return ChatResult.Failed
        val primaryEmail = domainFactory.nfalManager.workspaceRepository.primaryEmail ?: return ChatResult.Failed
        val account = accountRepository.getAccount(chatItem.accountKey) ?: return ChatResult.Failed
        val chatRoom = chatRoomRepository.getChatRoom(chatItem.chatRoomId)
        val primaryId = chatRoom?.primaryId
        val clientMessageId = chatItem.contentId
        // The link preview is taken from the item's currently stored HTML content, not from new
        // text.
        val linkPreview = linkPreviewManager.findPreviewUrlByHtml(chatItem.content)

        if (primaryId.isNullOrBlank() || clientMessageId.isBlank()) return ChatResult.Failed

        return try {
            val item = callApi(chatItem, primaryId, primaryEmail, account, linkPreview)

            withContext(dispatcher) {
                rewriteItemUpdate(
                    clientMessageId,
                    item,
                    chatItem
                )
            }

            ChatResult.Success
        } catch (e: Exception) {
            // The error is logged before being wrapped, because the wrapped exception carries only
            // the raw id that was passed in.
            Timber.wtf(e)
            throw NFALException(
                NFALErrorCode.ErrorChatWithCode,
                cause = e,
                result = ChatResult.FailedWithCode(
                    ChatResultCode.ErrorUnexpected,
                    ChatItemRawId(chatRawId)
                )
            )
        }
    }

    /**
     * Removes the row without any network call and sends only the room-level broadcast, even for
     * Message-type delegates.
     */
    suspend fun deleteLocalChatItem(itemId: Long): Boolean {
        val chatItem: T = repository.findChatItemByRawId(itemId)
            ?: return false

        repository.deleteChatItem(chatItem.rawId)
        chatBroadcaster.broadcastChange(chatItem.chatRoomId, broadcastType)
        return true
    }

    /**
     * Returns false without touching local data when the item is missing or `callApi` returns
     * false. On true, the row is flagged Delete instead of being removed.
     */
    suspend fun deleteChatItem(
        chatItemRawId: Long,
        callApi: (AccountEntity, T) -> Boolean,
    ): Boolean {
        // Uses the non-null `workspaceAccount`, which is read before the item lookup.
        val account = accountRepository.workspaceAccount
        val chatItem = repository.findChatItemByRawId(chatItemRawId)
            ?: return false

        try {
            val result = callApi(
                account,
                chatItem
            )

            if (result) {
                withContext(dispatcher) {
                    repository.updateChatItemFlag(
                        chatItemRawId,
                        ChatItemFlags.Delete
                    )
                    chatBroadcaster.broadcastChange(chatItem.chatRoomId, broadcastType)
                    if (broadcastType == ChatBroadcastType.Message) {
                        chatBroadcaster.broadcastChangeItems(listOf(chatItem))
                    }
                }
            }

            return result
        } catch (e: Exception) {
            throw e.handleNFALException()
        }
    }

    /**
     * The row is found by client message id alone; `chatRoomId` is used only for the broadcast.
     */
    suspend fun updateWriteFailed(chatRoomId: Long, clientMessageId: String) {
        withContext(dispatcher) {
            repository.updateSendFailed(clientMessageId)
            chatBroadcaster.broadcastChange(chatRoomId, broadcastType)
        }
    }

    suspend fun writeChatItem(
        chatParent: ChatParent,
        message: MessageWithMentions,
        chatFiles: List<ChatRemoteFile>,
        replyChatItem: ChatItemEntity?,
        callApi: (AccountEntity, String, String, String, LinkPreviewUrl?, List<MentionMember>?) -> ChatRemoteItem,
    ): ChatResult {
        // Whitespace-only text becomes an empty string. For example, "  " with no files fails at
        // the next check, while "  " with one file is sent with empty HTML.
        val htmlMessage = if (message.message.isNotBlank()) {
            Strings.textToHtmlUsingPTag(message.message)
        } else {
            ""
        }

        if (htmlMessage.isBlank() && chatFiles.isEmpty()) {
            // 유저가 메시지를 기입해야 한다.
            Timber.e("message and file is empty!!")
            return ChatResult.Failed
        }

        // Mentions are converted inside the HTML, and the result is used both for the local row
        // and for the API call.
        val mentioned = if (!message.mentions.isNullOrEmpty()) {
            mentionManager.convertMentionText(htmlMessage, message.mentions)
        } else {
            htmlMessage
        }

        val account = accountRepository.workspaceAccount
        val writer = domainFactory.nfalManager.workspaceRepository.primaryEmail ?: return ChatResult.Failed
        val linkPreviewUrl = linkPreviewManager.findPreviewUrlByHtml(mentioned)

        // 로컬 DB를 업데이트해야 한다.
        val clientId = withContext(dispatcher) {
            writeChatItemClientId(
                chatParent,
                writer,
                message,
                mentioned,
                linkPreviewUrl,
                chatFiles,
                replyChatItem
            )
        }

        chatBroadcaster.broadcastChange(chatParent.chatRoomId, broadcastType)
        // Yielding after the broadcast lets other coroutines run before the blocking `callApi`.
        yield()

        try {
            // Being offline is raised as an IOException so it goes through the same catch path and
            // the row is marked send-failed.
            if (!networkManager.networkConnected) {
                throw IOException("Network disconnected!!")
            }

            val item = callApi(
                account,
                writer,
                clientId,
                mentioned,
                linkPreviewUrl,
                message.mentions
            )
            withContext(dispatcher) {
                writeChatItemUpdate(
                    clientId,
                    item,
                    chatParent
                )
            }

            return ChatResult.Success
        } catch (e: Exception) {
            // The row is marked failed before the lookup. If the row cannot be found by client id,
            // the original exception is rethrown without the NFALException wrapper.
            updateWriteFailed(chatParent.chatRoomId, clientId)
            Timber.wtf(e)
            val chatItem = repository.findChatItemByClientId(chatParent.chatRoomId, clientId) ?: throw e
            throw NFALException(
                NFALErrorCode.ErrorChatWithCode,
                cause = e,
                result = ChatResult.FailedWithCode(
                    ChatResultCode.ErrorUnexpected,
                    ChatItemRawId(chatItem.rawId)
                )
            )
        }
    }

    /**
     * Unlike `writeChatItem`, this has no empty-content check, and it throws `shouldNotBeHere`
     * instead of returning when the item is missing. `chatFiles` is used only after a successful
     * call.
     */
    suspend fun updateChatItem(
        chatRawId: Long,
        message: MessageWithMentions,
        chatFiles: List<ChatRemoteFile>,
        callApi: (AccountEntity, ChatItemEntity, LinkPreviewUrl?, String, List<MentionMember>?) -> Boolean
    ): Boolean {
        val htmlMessage = if (message.message.isNotBlank()) {
            Strings.textToHtmlUsingPTag(message.message)
        } else {
            ""
        }

        val mentioned = if (!message.mentions.isNullOrEmpty()) {
            mentionManager.convertMentionText(htmlMessage, message.mentions)
        } else {
            htmlMessage
        }

        val account = accountRepository.workspaceAccount
        val chatItem = repository.findChatItemByRawId(chatRawId)
            ?: throw NPDebug.shouldNotBeHere()
        val linkPreviewUrl = linkPreviewManager.findPreviewUrlByHtml(mentioned)

        withContext(dispatcher) {
            // Runs before the API call. If the call throws or returns false, updateChatItemEdit
            // never runs.
            updateChatItemSendPending(chatItem)
        }

        try {
            val result = callApi(account, chatItem, linkPreviewUrl, mentioned, message.mentions)
            // When the call returns false, no edit is stored and false is returned to the caller.
            if (result) {
                // DB와 내부 데이터를 업데이트하고 화면을 리프레시
                withContext(dispatcher) {
                    updateChatItemEdit(
                        chatItem,
                        mentioned,
                        chatFiles
                    )
                }
            }
            return result
        } catch (e: Exception) {
            // Exceptions from `callApi` pass through `handleNFALException`; `updateChatItemEdit`
            // is not reached on this path.
            throw e.handleNFALException()
        }
    }
}
