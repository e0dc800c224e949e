/*
 * Declares the chat operations the app calls for one workspace: syncing and looking up rooms,
 * creating and changing rooms, managing members, moving files, paged browsing, observables over
 * rooms and messages, the realtime connection, and cleanup. State shared with the UI sits in the
 * mutable active properties and in the Flows, which callers collect to follow sync, connection and
 * unread changes. Message and comment sending go through messageApi and commentApi, and stored
 * data through the repositories.
 */
package com.brivirix.hd3.domain.chat

import android.content.Context
import androidx.core.os.CancellationSignal
import com.brivirix.hd3.domain.browse.BrowseSyncStatus
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.ChatCommentEntity
import com.brivirix.hd3.domain.entity.ChatMessageEntity
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.entity.ChatRoomEntity
import com.brivirix.hd3.domain.interactor.interactors.ObservableChannels
import com.brivirix.hd3.domain.interactor.interactors.ObservableChatComments
import com.brivirix.hd3.domain.interactor.interactors.ObservableChatMembers
import com.brivirix.hd3.domain.interactor.interactors.ObservableChatMessages
import com.brivirix.hd3.domain.interactor.interactors.ObservableChatParentMessage
import com.brivirix.hd3.domain.interactor.interactors.ObservableChatRead
import com.brivirix.hd3.domain.interactor.interactors.ObservableChatRoom
import com.brivirix.hd3.domain.interactor.interactors.ObservableChatSystemEvent
import com.brivirix.hd3.domain.interactor.interactors.ObservableChatTyping
import com.brivirix.hd3.domain.interactor.interactors.ObservableReworkChat
import com.brivirix.hd3.domain.model.AppType
import com.brivirix.hd3.domain.model.ChatPrimaryRoomId
import com.brivirix.hd3.domain.model.FileUploadProgressCallback
import com.brivirix.hd3.domain.model.chat.AssignChatMember
import com.brivirix.hd3.domain.model.chat.ChatApp
import com.brivirix.hd3.domain.model.chat.ChatDownloadType
import com.brivirix.hd3.domain.model.chat.ChatFindMemberStatus
import com.brivirix.hd3.domain.model.chat.ChatPhoto
import com.brivirix.hd3.domain.model.chat.ChatRemoteFile
import com.brivirix.hd3.domain.model.chat.ChatRemoteMember
import com.brivirix.hd3.domain.model.chat.ChatRemoteRoom
import com.brivirix.hd3.domain.model.chat.ChatResultCode
import com.brivirix.hd3.domain.model.chat.ChatRoomAccessRole
import com.brivirix.hd3.domain.model.chat.ChatRoomIdentity
import com.brivirix.hd3.domain.model.chat.ChatSocketMessage
import com.brivirix.hd3.domain.model.chat.ChatState
import com.brivirix.hd3.domain.model.chat.ChatUploadFile
import com.brivirix.hd3.domain.model.chat.ReplaceFile
import com.brivirix.hd3.domain.model.chat.TransientChatData
import com.brivirix.hd3.domain.model.notification.ChatNotificationAttr
import com.brivirix.hd3.domain.model.notification.ChatNotificationStatus
import com.brivirix.hd3.domain.platform.cypher.file.IFile
import com.brivirix.hd3.domain.preference.ChatPreference
import com.brivirix.hd3.domain.repository.ChatAppRepository
import com.brivirix.hd3.domain.repository.ChatFileRepository
import com.brivirix.hd3.domain.repository.ChatItemRepository
import com.lansavik.foundation.model.browse.BrowseQueryParams
import com.lansavik.foundation.model.browse.BrowseResult
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow

/**
 * The chat of the workspace, as the app uses it.
 */
interface ChatAppManager {
    val isSupport: Boolean

    val chatType: ChatApp

    val soriAppManager: SoriAppManager

    /**
     * The local store of rooms; after createRoom, a room can be found here by its primary id, as
     * the example's lookup relies on.
     */
    val chatRepository: ChatAppRepository

    val chatFileRepository: ChatFileRepository

    /**
     * One ChatItemRepository type serves both messages and comments, parameterised by the entity
     * it holds.
     */
    val chatMessageRepository: ChatItemRepository<ChatMessageEntity>

    val chatCommentRepository: ChatItemRepository<ChatCommentEntity>

    /**
     * Sending takes a ChatRoomIdentity, the room's primary id, the text with its mentions, a list
     * of attachments and a last optional argument.
     */
    val messageApi: ChatMessageApi

    val commentApi: ChatCommentApi

    /**
     * Comments, mentions and search share the ChatBrowserRepository type, alongside the
     * browseComments, browseMentions and findInChat queries below.
     */
    val browseCommentsRepository: ChatBrowserRepository

    val browseMentionsRepository: ChatBrowserRepository

    val chatSearchRepository: ChatBrowserRepository

    val preference: ChatPreference

    val observableChatState: Flow<ChatState>

    /**
     * A caller waiting for a sync collects until the first value other than Loading, which is
     * either Done or Error.
     */
    val observableSyncRoomState: Flow<BrowseSyncStatus>

    /**
     * The number of rooms with unread messages.
     */
    val observableChangeUnreadRoomState: Flow<Int>

    val observableSystemEvent: ObservableChatSystemEvent

    /**
     * The room each part of the app shows in the foreground.
     */
    var activeChatRoomIds: ConcurrentHashMap<AppType, Long>

    /**
     * The (room, parent server id) pairs whose comments are shown.
     */
    var activeChatCommentParentIds: MutableSet<Pair<Long, String>>

    /**
     * These flags are plain vars with no change signal, so readers see only their current value.
     */
    var activeBrowseChatComments: Boolean

    var activeBrowseChatMentions: Boolean

    var isAppMovedToBackground: Boolean

    suspend fun syncRoom()

    /**
     * getRoom and findChatRoomByChatRoomId take the numeric room id, the others take the primary
     * id; the nullable results mean a room may be absent.
     */
    suspend fun getRoom(chatRoomId: Long): ChatRemoteRoom?

    suspend fun findChatRoomByChatRoomId(chatRoomId: Long): ChatRoomEntity?

    suspend fun findChatRoomByPrimaryId(primaryId: String): ChatRemoteRoom?

    suspend fun existChatRoomByPrimaryId(primaryId: ChatPrimaryRoomId): Boolean

    /**
     * Gives the identity that messageApi.sendMessage expects, or null when no room has this
     * primary id.
     */
    suspend fun findChatRoomIdentityByPrimaryId(primaryId: String): ChatRoomIdentity?

    suspend fun selectChannel(chatRoom: ChatRemoteRoom)

    /**
     * Runs without suspending; roomId may be null. Each email comes back paired with its
     * ChatFindMemberStatus, which is the form that updateMemberState and inviteMember take.
     */
    fun checkExistUsers(roomId: Long?, emails: List<String>): List<Pair<String, ChatFindMemberStatus>>

    /**
     * Splits [list] into (required, pending) members by the results of [checkExistUsers].
     */
    fun updateMemberState(
        results: List<Pair<String, ChatFindMemberStatus>>,
        list: List<ChatRemoteMember>
    ): Pair<List<ChatRemoteMember>, List<ChatRemoteMember>>

    /**
     * Reports its outcome as a ChatResultCode; the example prints the code, then finds the room
     * locally by the request's primaryId.
     */
    suspend fun createRoom(request: ChatRemoteRoom): ChatResultCode

    /**
     * Changes name and description together with an optional photo and access role;
     * updateChatPhoto and changeAccessRole below change only one of these and report just a
     * Boolean.
     */
    suspend fun updateRoom(
        chatRoomId: Long,
        name: String,
        description: String,
        photo: ChatPhoto?,
        accessRole: ChatRoomAccessRole?
    ): ChatResultCode

    suspend fun updateChatPhoto(chatRoomId: Long, chatPhoto: ChatPhoto): Boolean

    suspend fun changeAccessRole(chatRoomId: Long, accessRole: ChatRoomAccessRole): Boolean

    suspend fun changeToArchive(chatRoomId: Long, archive: Boolean): Boolean

    /**
     * Unlike the other room changes, returns the resulting room entity instead of a flag.
     */
    suspend fun convertToChannel(chatRoomId: Long, displayName: String): ChatRoomEntity

    suspend fun deleteRoom(chatRoomId: Long): Boolean

    /**
     * Sets a room's notification status together with its full list of attributes.
     */
    suspend fun updateRoomNotification(
        chatRoomId: Long,
        status: ChatNotificationStatus,
        attrs: List<ChatNotificationAttr>
    ): Boolean

    suspend fun updateRoomFavorite(chatRoomId: Long, favorite: Boolean): Boolean

    /**
     * Takes the whole ordering of favourite room ids as one list.
     */
    suspend fun updateFavoriteOrder(orders: List<Long>): Boolean

    /**
     * Member search, invite, leave and enterRoom return their results directly, without
     * suspending.
     */
    fun searchMember(keyword: String): List<ChatRemoteMember>

    /**
     * members has the same email and status pairs that checkExistUsers returns; leaveMember below
     * takes plain emails.
     */
    fun inviteMember(account: AccountEntity, chatRoomId: Long, members: List<Pair<String, ChatFindMemberStatus>>): Boolean

    fun leaveMember(account: AccountEntity, chatRoomId: Long, members: List<String>): Boolean

    fun enterRoom(accountKey: Long, chatRoomId: Long): Boolean

    suspend fun leaveRoom(chatRoomId: Long)

    suspend fun assignMembersOfRoom(account: AccountEntity, chatRoomId: Long): AssignChatMember

    /**
     * previewFile, replaceFile and callback may be null, and the result is null when no remote
     * file comes back.
     */
    suspend fun fileUpload(
        fileItem: ChatUploadFile,
        previewFile: IFile?,
        replaceFile: ReplaceFile?,
        callback: FileUploadProgressCallback?
    ): ChatRemoteFile?

    fun fileDownload(
        chatRoomId: Long,
        fileKey: String,
        downloadType: ChatDownloadType,
        cancellationSignal: CancellationSignal?,
        progressCallback: ((Int) -> Unit)?
    ): IFile

    /**
     * The caller owns the returned stream and must close it.
     */
    fun downloadPreviewImage(chatRoomId: Long, fileKey: String, fileType: String, tryShowThumbnail: Boolean): InputStream

    /**
     * existFile and existPreviewImage check by room and file key without suspending;
     * existFileOrNull looks a file up by name instead.
     */
    fun existFile(chatRoomId: Long, fileKey: String): Boolean

    fun existPreviewImage(chatRoomId: Long, fileKey: String): Boolean

    suspend fun existFileOrNull(chatRoomId: Long, fileName: String): ChatRemoteFile?

    suspend fun fileUploadCancel(chatRoomId: Long, cancelFileKeyList: List<String>): Boolean

    /**
     * The paged queries take BrowseQueryParams and return a BrowseResult of remote files, rooms or
     * transient chat data.
     */
    suspend fun browseFiles(chatRoomId: Long, fileKind: FileKind, queryParam: BrowseQueryParams): BrowseResult<ChatRemoteFile>

    suspend fun browsePublicChannels(queryParam: BrowseQueryParams): BrowseResult<ChatRemoteRoom>

    suspend fun browseComments(queryParam: BrowseQueryParams): BrowseResult<TransientChatData>

    suspend fun browseMentions(queryParam: BrowseQueryParams): BrowseResult<TransientChatData>

    suspend fun findInChat(queryParam: BrowseQueryParams): BrowseResult<TransientChatData>

    /**
     * Each create method builds an observable for one account and room; comment and message
     * observables also take the parent they belong to.
     */
    fun createChatRoomObservable(accountId: Long, chatRoomId: Long): ObservableChatRoom

    fun createChatRoomChangeObservable(accountId: Long, chatRoomId: Long): ObservableChatRoom

    fun createChatParentMessageObservable(accountId: Long, chatRoomId: Long, parent: ChatParent): ObservableChatParentMessage

    fun createChatCommentsObservable(accountId: Long, chatRoomId: Long, parent: ChatParent): ObservableChatComments

    /**
     * Unlike the other observables, takes no account or room id.
     */
    fun createOrGetChannelRoomObservable(): ObservableChannels

    fun createChatMembersObservable(accountId: Long, chatRoomId: Long): ObservableChatMembers

    fun createChatTypingObservable(accountId: Long, chatRoomId: Long): ObservableChatTyping

    fun createChatReadObservable(accountId: Long, chatRoomId: Long): ObservableChatRead

    fun createChatMessageObservable(accountId: Long, chatRoomId: Long, parent: ChatParent): ObservableChatMessages

    /**
     * Takes any ObservableReworkChat, the release counterpart of the create methods above.
     */
    fun removeObservable(observable: ObservableReworkChat)

    /**
     * The realtime connection, made on first use.
     */
    suspend fun createOrGetRealtimeChatClient(): RealtimeChatClient

    /**
     * Marks a message read, identified by its server id string within the room.
     */
    suspend fun sendReadMessage(chatRoomId: Long, chatMessageId: String)

    suspend fun sendMessage(message: ChatSocketMessage)

    suspend fun broadcastTyping()

    /**
     * Tells [currentState] whether the connection was up, then closes it.
     */
    fun closeChatClient(currentState: (Boolean) -> Unit)

    /**
     * Suspends while the new ChatState is applied; observableChatState is where the state is read
     * back.
     */
    suspend fun updateChatState(state: ChatState)

    /**
     * The handler of a push message: Sori's, this chat's, or null when neither takes it.
     */
    fun findNotificationHandler(data: Map<String, String>): FcmNotificationHandler?

    fun clearNotification(chatParent: ChatParent)

    /**
     * Deleted and pending messages are cleared by suspend functions; the three clears below are
     * plain functions.
     */
    suspend fun clearDeleteChatMessage()

    suspend fun clearPendingMessages()

    fun clearData()

    fun clearChatData()

    fun clearMemoryCache()

    /**
     * Returns the server address as a string, for logging.
     */
    fun logServerUrl(): String
}
