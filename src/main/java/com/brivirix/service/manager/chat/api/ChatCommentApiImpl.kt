/*
 * Implements ChatCommentApi for comments under a chat parent by pairing local repositories with
 * the remote comment services. Most write, edit, resend, delete, reaction and lookup calls go
 * through a ChatItemApiDelegate set to the Comment parent type and the Comment broadcast type. For
 * each such call the code passes a lambda that builds and runs the matching NFALRework comment
 * service with the account the delegate supplies. Sync calls go through ChatSyncItems over a
 * ChatCommentSyncAdapter, using the workspace account. openComment works on its own: it returns a
 * stored message when one matches, otherwise it fetches the message, stores it and reads it back.
 */
package com.brivirix.service.manager.chat.api

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.chat.ChatCommentApi
import com.brivirix.hd3.domain.chat.ReworkChatBroadcaster
import com.brivirix.hd3.domain.entity.ChatCommentEntity
import com.brivirix.hd3.domain.entity.ChatItemEntity
import com.brivirix.hd3.domain.entity.ChatMessageEntity
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.entity.toChatRemoteFile
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.model.chat.ChatItemParentType
import com.brivirix.hd3.domain.model.chat.ChatItemSource
import com.brivirix.hd3.domain.model.chat.ChatItemType
import com.brivirix.hd3.domain.model.chat.ChatParentMetaData
import com.brivirix.hd3.domain.model.chat.ChatReactionInput
import com.brivirix.hd3.domain.model.chat.ChatRemoteComment
import com.brivirix.hd3.domain.model.chat.ChatRemoteFile
import com.brivirix.hd3.domain.model.chat.ChatRemoteItem
import com.brivirix.hd3.domain.model.chat.ChatReply
import com.brivirix.hd3.domain.model.chat.ChatResult
import com.brivirix.hd3.domain.model.chat.GetChatQueryParam
import com.brivirix.hd3.domain.model.chat.MessageWithMentions
import com.brivirix.hd3.domain.model.chat.OpenChatComment
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.repository.ChatAppRepository
import com.brivirix.hd3.domain.repository.ChatItemRepository
import com.brivirix.service.api.chat.comment.NFALReworkDeleteCommentService
import com.brivirix.service.api.chat.comment.NFALReworkEditCommentService
import com.brivirix.service.api.chat.comment.NFALReworkGetCommentService
import com.brivirix.service.api.chat.comment.NFALReworkOpenCommentService
import com.brivirix.service.api.chat.comment.NFALReworkWriteCommentService
import com.brivirix.service.manager.chat.sync.ChatCommentSyncAdapter
import com.brivirix.service.manager.chat.sync.ChatSyncItems
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.io.IOException
import timber.log.Timber

/**
 * Every remote service created below receives chatEndpoint and domainFactory, and the dispatcher
 * is handed to the delegate, the sync wrapper and openComment's store step.
 */
class ChatCommentApiImpl(
    private val accountRepository: AccountRepository,
    private val chatRepository: ChatAppRepository,
    private val chatMessageRepository: ChatItemRepository<ChatMessageEntity>,
    private val chatCommentRepository: ChatItemRepository<ChatCommentEntity>,
    private val chatEndpoint: String,
    private val chatBroadcaster: ReworkChatBroadcaster,
    private val dispatcher: CoroutineDispatcher,
    private val domainFactory: DomainFactory
) : ChatCommentApi {

    /**
     * This getter builds a new delegate on each access, so no delegate instance state carries from
     * one API call to the next. Each one is bound to ChatItemParentType.Comment and
     * ChatBroadcastType.Comment.
     */
    private val chatItemApiDelegate: ChatItemApiDelegate<ChatCommentEntity>
        get() = ChatItemApiDelegate(
            chatEndpoint,
            domainFactory,
            dispatcher,
            chatRepository,
            chatCommentRepository,
            chatBroadcaster,
            ChatItemParentType.Comment,
            ChatBroadcastType.Comment
        )

    /**
     * Unlike the delegate, the searcher is built once, on first use by searchChatItem, and it
     * receives this API instance as its second argument.
     */
    private val chatItemSearcher by lazy {
        ChatItemSearcher(chatCommentRepository, this)
    }

    /**
     * Like the delegate, a fresh adapter and sync wrapper are built on every access, so
     * syncComments and syncChangedComments never share one.
     */
    private val commentSyncer: ChatSyncItems<ChatRemoteComment>
        get() {
            val syncAdapter = ChatCommentSyncAdapter(
                chatRepository,
                chatMessageRepository,
                chatCommentRepository,
                chatEndpoint,
                domainFactory,
                chatBroadcaster,
                // always broadcast as a comment change, whatever type the adapter reports
                broadcastChangeItems = { roomId, _ ->
                    chatBroadcaster.broadcastChange(roomId, ChatBroadcastType.Comment)
                }
            )
            return ChatSyncItems(
                syncAdapter,
                dispatcher
            )
        }

    /**
     * The lambda receives the stored comment and sends its room id, parent id and server id as the
     * comment to delete.
     */
    override suspend fun deleteChatItem(chatRawId: Long): Boolean {
        return chatItemApiDelegate.deleteChatItem(chatRawId) { account, comment ->
            val service = NFALReworkDeleteCommentService(chatEndpoint, domainFactory)
            service.execute(
                account,
                NFALReworkDeleteCommentService.Param(
                    chatRoomId = comment.chatRoomId,
                    parentId = comment.parentId,
                    commentId = comment.serverId
                )
            )
        }
    }

    /**
     * Resolves the workspace account on each call, then syncs the comments of the parent
     * identified by room, parent id and parent type, using the given query params, such as the
     * range and loadMore flag from syncLoadMore.
     */
    override suspend fun syncComments(
        chatRoomId: Long,
        parentId: String,
        parentType: ChatItemParentType,
        params: GetChatQueryParam
    ) {
        val account = accountRepository.getWorkspaceAccount()
        commentSyncer.syncItems(
            account,
            ChatSyncItems.Param.createCommentParam(chatRoomId, parentId, parentType),
            params
        )
    }

    /**
     * Same parent key as syncComments but without query params, and the sync result is returned to
     * the caller.
     */
    override suspend fun syncChangedComments(
        chatRoomId: Long,
        parentId: String,
        parentType: ChatItemParentType,
    ): Boolean {
        val account = accountRepository.getWorkspaceAccount()
        return commentSyncer.syncChangedItems(
            account,
            ChatSyncItems.Param.createCommentParam(chatRoomId, parentId, parentType)
        )
    }

    override suspend fun deleteLocalChatItem(itemId: Long): Boolean {
        return chatItemApiDelegate.deleteLocalChatItem(itemId)
    }

    /**
     * The lambda's second argument is ignored; the sender, account and link preview come from the
     * delegate.
     */
    override suspend fun resendChatItem(chatRawId: Long): ChatResult {
        return chatItemApiDelegate.rewriteItem(chatRawId) { item, _, incomingWebhookSender, account, linkResult ->
            val comment = item as ChatCommentEntity
            val chatReply = item.chatReply
            // The reply is looked up only when its server id is non-blank; a null chatReply or a
            // blank id sends no reply. includesNonValid lets a reply that is no longer valid still
            // be found.
            val replyComment = if (chatReply?.chatItemServerId.isNullOrBlank()) {
                null
            } else {
                // The not-null assertion holds because this branch runs only when the server id is
                // neither null nor blank.
                chatCommentRepository.findChatItemByServerId(chatReply?.chatItemServerId!!, includesNonValid = true, withProperties = true)
            }

            val service = NFALReworkWriteCommentService(chatEndpoint, domainFactory)
            // Type is File only when there are files and the content is empty. For example, one
            // file with "" gives File, one file with "hi" gives Comment, and no files with ""
            // gives Comment. The stored contentId is sent again as clientId.
            service.execute(
                account,
                NFALReworkWriteCommentService.Param(
                    roomId = comment.chatRoomId,
                    sender = incomingWebhookSender,
                    parentId = comment.parentId,
                    content = comment.content,
                    clientId = comment.contentId,
                    previewUrl = linkResult?.url,
                    type = if(comment.files.isNullOrEmpty().not() && comment.content.isEmpty()) ChatItemType.File else ChatItemType.Comment,
                    chatReply = replyComment,
                    files = comment.files?.map { it.toChatRemoteFile() },
                    mentions = comment.mentions
                )
            )
        }
    }

    /**
     * With no parentId the method returns null at once, without any server call; otherwise the
     * parent id is used as the thread id.
     */
    override suspend fun existItem(chatRoomId: Long, parentId: String?, serverId: String): ChatRemoteItem? {
        val threadId = parentId ?: return null

        return chatItemApiDelegate.existItem { account ->
            val service = NFALReworkGetCommentService(chatEndpoint, domainFactory)
            service.execute(
                account,
                NFALReworkGetCommentService.Param(chatRoomId, threadId, serverId)
            )
        }
    }

    override suspend fun getChatItem(
        chatRoomId: Long,
        parentId: String?,
        serverId: String
    ): ChatItemEntity? {
        val threadId = parentId ?: return null

        // Same lookup as existItem, except the delegate also receives chatRoomId and returns a
        // ChatItemEntity.
        return chatItemApiDelegate.getChatItem(chatRoomId) { account ->
            val service = NFALReworkGetCommentService(chatEndpoint, domainFactory)
            service.execute(
                account,
                NFALReworkGetCommentService.Param(chatRoomId, threadId, serverId)
            )
        }
    }

    override suspend fun searchChatItem(
        chatParent: ChatParent,
        serverId: String
    ): Pair<ChatItemEntity, ChatItemSource>? {
        return chatItemSearcher.searchByServerId(chatParent, serverId)
    }

    /**
     * The parent is looked up among messages, not comments. When it is missing, or has no
     * metadata, nothing is synced and null is returned.
     */
    override suspend fun syncLoadMore(chatParent: ChatParent): ChatParentMetaData? {
        val parent = chatMessageRepository.findChatItemByRawId(chatParent.rawId)
            ?: return null
        val metaData = parent.metaData ?: return null
        // Reuses the range stored on the parent and sets loadMore to go on past its oldest page.
        // The same metadata is returned to the caller.
        val params =  GetChatQueryParam.getDefault().copy(
            range = metaData.range,
            loadMore = true
        )
        // The parent's server id and type become the comment parent key for the sync.
        syncComments(chatParent.chatRoomId, parent.serverId, parent.type, params)
        return metaData
    }

    /**
     * Not part of ChatCommentApi; it only forwards the room and client message id to the delegate.
     */
    suspend fun updateWriteFailed(chatRoomId: Long, clientMessageId: String) {
        chatItemApiDelegate.updateWriteFailed(chatRoomId, clientMessageId)
    }

    override suspend fun writeComment(
        chatParent: ChatParent,
        message: MessageWithMentions,
        chatFiles: List<ChatRemoteFile>,
        replyItem: ChatItemEntity?
    ): ChatResult {
        // Same type rule as in resendChatItem, tested on the new content and files. A non-null
        // replyItem that is not a ChatCommentEntity makes the cast throw, while null passes
        // through.
        return chatItemApiDelegate.writeChatItem(chatParent, message, chatFiles, replyItem) { account, writer, messageId, content, previewUrl, imageFiles ->
            val service = NFALReworkWriteCommentService(chatEndpoint, domainFactory)
            service.execute(
                account,
                NFALReworkWriteCommentService.Param(
                    roomId = chatParent.chatRoomId,
                    sender = writer,
                    parentId = chatParent.serverId,
                    content = content,
                    clientId = messageId,
                    previewUrl = previewUrl?.url,
                    type = if(chatFiles.isNotEmpty() && content.isEmpty()) ChatItemType.File else ChatItemType.Comment,
                    chatReply = replyItem as ChatCommentEntity?,
                    files = chatFiles,
                    mentions = imageFiles
                )
            )
        }
    }

    override suspend fun updateComment(
        commentRawId: Long,
        message: MessageWithMentions,
        chatFiles: List<ChatRemoteFile>,
        chatReply: ChatReply?
    ): Boolean {
        // Ids come from the stored comment, and chatReply is passed through unchanged. The type is
        // chosen by the same files-and-empty-content rule used in writeComment.
        return chatItemApiDelegate.updateChatItem(commentRawId, message, chatFiles) { account, chatItem, previewUrl, content, imageFiles ->
            val comment = chatItem as ChatCommentEntity
            val service = NFALReworkEditCommentService(chatEndpoint, domainFactory)
            service.execute(
                account,
                NFALReworkEditCommentService.Param(
                    roomId = comment.chatRoomId,
                    parentId = comment.parentId,
                    commentId = comment.commentId,
                    content = content,
                    previewUrl = previewUrl?.url,
                    type = if(chatFiles.isNotEmpty() && content.isEmpty()) ChatItemType.File else ChatItemType.Comment,
                    files = chatFiles,
                    chatReply = chatReply,
                    mentions = imageFiles
                )
            )
        }
    }

    /**
     * Goes straight to the delegate with no service lambda.
     */
    override suspend fun clearReaction(chatRawId: Long) = chatItemApiDelegate.clearReaction(chatRawId)

    override suspend fun reaction(chatRawId: Long, reactionInput: ChatReactionInput): ChatResult {
        // The lambda runs the get-comment service for the item's room, parent and server id and
        // returns its result to the delegate.
        return chatItemApiDelegate.reaction(chatRawId, reactionInput) { account, chatItem ->
            val service = NFALReworkGetCommentService(chatEndpoint, domainFactory)
            service.execute(
                account,
                NFALReworkGetCommentService.Param(
                    chatItem.chatRoomId,
                    parentId = chatItem.parentId,
                    commentId = chatItem.serverId
                )
            )
        }
    }

    override suspend fun openComment(chatRoomId: Long, openChatComment: OpenChatComment): ChatMessageEntity {
        // internetMessageId is used as the client id for the local lookup; a hit returns at once,
        // with no account lookup or network call.
        val messageEntity = chatMessageRepository.findChatItemByClientId(chatRoomId, openChatComment.internetMessageId)
        if (messageEntity != null) {
            return messageEntity
        }

        val service = NFALReworkOpenCommentService(chatEndpoint, domainFactory)
        val account = accountRepository.getWorkspaceAccount()

        try {
            val ensureChatMessage = service.execute(
                account,
                NFALReworkOpenCommentService.Param(
                    chatRoomId = chatRoomId,
                    info = openChatComment
                )
            )
            // Storing runs on the injected dispatcher; only this insert is moved there.
            withContext(dispatcher) {
                chatMessageRepository.insertOrUpdateChatItem(account.id, chatRoomId, ensureChatMessage)
            }

            // The stored message is read back by the server message id. If it is not found,
            // ErrorChatMessage is thrown, which the first catch below logs and rethrows.
            return chatMessageRepository.findChatItemByServerId(ensureChatMessage.messageId)
                ?: throw NFALException(NFALErrorCode.ErrorChatMessage)
        } catch (exception: NFALException) {
            // NFALException is caught first, so errors already in that form keep their code and
            // are not wrapped as ErrorUnknown.
            Timber.wtf(exception)
            throw exception
        } catch (ioException: IOException) {
            // IO failures are mapped to ErrorNetworkIssue without being logged.
            throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                cause = ioException
            )
        } catch (exception: Exception) {
            // Any other exception is logged and wrapped as ErrorUnknown, with the original kept as
            // the cause.
            Timber.wtf(exception)
            throw NFALException(
                NFALErrorCode.ErrorUnknown,
                cause = exception
            )
        }
    }
}
