/*
 * Carries out chat-room, member, file and sync operations for the ReworkApp chat type. Most
 * operations build a fresh NFALRework service from chatEndpoint and domainFactory, run it for the
 * workspace account, and copy accepted results into chatRepository or the browse repositories.
 * Local room writes after a server call mostly run on dispatcher, a single dedicated thread, while
 * member fetches, room paging and the realtime client run on syncDispatcher, which runs one block
 * at a time. Screens register ObservableReworkChat objects through the create methods, and the
 * broadcast methods invoke the registered ones whose room, broadcast type or parent matches a
 * change. Unread-room counts, chat state and sync status are published as flows, and most failures
 * are rethrown after handleNFALException.
 */
package com.brivirix.service.manager.chat

import android.content.Context
import androidx.core.os.CancellationSignal
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.browse.BrowseSyncStatus
import com.brivirix.hd3.domain.chat.ChatAppManager
import com.brivirix.hd3.domain.chat.ChatBrowserRepository
import com.brivirix.hd3.domain.chat.ChatNotificationFactory
import com.brivirix.hd3.domain.chat.ChatRepoFactory
import com.brivirix.hd3.domain.chat.FcmNotificationHandler
import com.brivirix.hd3.domain.chat.FileKind
import com.brivirix.hd3.domain.chat.RealtimeChatClient
import com.brivirix.hd3.domain.chat.ReworkChatBroadcaster
import com.brivirix.hd3.domain.chat.SoriAppManager
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.ChatBaseItem
import com.brivirix.hd3.domain.entity.ChatCommentEntity
import com.brivirix.hd3.domain.entity.ChatMessageEntity
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.entity.ChatRoomEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.exception.NFALResponseCode
import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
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
import com.brivirix.hd3.domain.manager.ActivityStateManager
import com.brivirix.hd3.domain.manager.AppChangeNotifier
import com.brivirix.hd3.domain.manager.AppNotificationManager
import com.brivirix.hd3.domain.manager.BitmapManager
import com.brivirix.hd3.domain.manager.FileManager
import com.brivirix.hd3.domain.model.AppType
import com.brivirix.hd3.domain.model.ChatPrimaryRoomId
import com.brivirix.hd3.domain.model.FileUploadProgressCallback
import com.brivirix.hd3.domain.model.PrimaryChannelId
import com.brivirix.hd3.domain.model.PrimaryEventId
import com.brivirix.hd3.domain.model.PrimarySimpleId
import com.brivirix.hd3.domain.model.chat.AssignChatMember
import com.brivirix.hd3.domain.model.chat.ChatApp
import com.brivirix.hd3.domain.model.chat.ChatDownloadType
import com.brivirix.hd3.domain.model.chat.ChatFindMemberStatus
import com.brivirix.hd3.domain.model.chat.ChatItemFilterType
import com.brivirix.hd3.domain.model.chat.ChatItemPosition
import com.brivirix.hd3.domain.model.chat.ChatItemRange
import com.brivirix.hd3.domain.model.chat.ChatItemSort
import com.brivirix.hd3.domain.model.chat.ChatMemberStatus
import com.brivirix.hd3.domain.model.chat.ChatMemberType
import com.brivirix.hd3.domain.model.chat.ChatNotificationType
import com.brivirix.hd3.domain.model.chat.ChatPhoto
import com.brivirix.hd3.domain.model.chat.ChatRemoteComment
import com.brivirix.hd3.domain.model.chat.ChatRemoteFile
import com.brivirix.hd3.domain.model.chat.ChatRemoteMember
import com.brivirix.hd3.domain.model.chat.ChatRemoteRoom
import com.brivirix.hd3.domain.model.chat.ChatResultCode
import com.brivirix.hd3.domain.model.chat.ChatRoomAccessRole
import com.brivirix.hd3.domain.model.chat.ChatRoomIdentity
import com.brivirix.hd3.domain.model.chat.ChatRoomType
import com.brivirix.hd3.domain.model.chat.ChatRoomWithMembers
import com.brivirix.hd3.domain.model.chat.ChatSocketMessage
import com.brivirix.hd3.domain.model.chat.ChatState
import com.brivirix.hd3.domain.model.chat.ChatUploadFile
import com.brivirix.hd3.domain.model.chat.GetChatQueryParam
import com.brivirix.hd3.domain.model.chat.ReplaceFile
import com.brivirix.hd3.domain.model.chat.TransientChatData
import com.brivirix.hd3.domain.model.notification.ChatNotificationAttr
import com.brivirix.hd3.domain.model.notification.ChatNotificationStatus
import com.brivirix.hd3.domain.platform.cypher.file.IFile
import com.brivirix.hd3.domain.platform.cypher.file.UriIFile
import com.brivirix.hd3.domain.preference.ChatPreference
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.repository.CalendarRepository
import com.brivirix.hd3.domain.repository.ChatAppRepository
import com.brivirix.hd3.domain.repository.ChatFileRepository
import com.brivirix.hd3.domain.repository.ChatItemRepository
import com.brivirix.hd3.domain.repository.ChatMemberRepository
import com.brivirix.hd3.domain.repository.MediaScratchFileRepository
import com.brivirix.hd3.domain.repository.PreferenceRepository
import com.brivirix.hd3.domain.utils.MimeTable
import com.brivirix.service.api.chat.activity.NFALReworkBrowseMentionsService
import com.brivirix.service.api.chat.comment.NFALReworkBrowseCommentsService
import com.brivirix.service.api.chat.file.NFALReworkBrowseFileService
import com.brivirix.service.api.chat.file.NFALReworkExistFileService
import com.brivirix.service.api.chat.file.NFALReworkFileDownloadService
import com.brivirix.service.api.chat.file.NFALReworkFileUpload
import com.brivirix.service.api.chat.file.NFALReworkReplaceFileCancelService
import com.brivirix.service.api.chat.room.NFALReworkBrowsePublicChannelsService
import com.brivirix.service.api.chat.room.NFALReworkChangeAccessRoleOfRoomService
import com.brivirix.service.api.chat.room.NFALReworkChangeToArchiveService
import com.brivirix.service.api.chat.room.NFALReworkChatConvertRoomService
import com.brivirix.service.api.chat.room.NFALReworkChatCreateRoomService
import com.brivirix.service.api.chat.room.NFALReworkChatDeleteRoomService
import com.brivirix.service.api.chat.room.NFALReworkFindRoomService
import com.brivirix.service.api.chat.room.NFALReworkGetRoomListService
import com.brivirix.service.api.chat.room.NFALReworkGetRoomMemberService
import com.brivirix.service.api.chat.room.NFALReworkGetRoomService
import com.brivirix.service.api.chat.room.NFALReworkInviteMemberService
import com.brivirix.service.api.chat.room.NFALReworkLeaveMemberService
import com.brivirix.service.api.chat.room.NFALReworkUpdatePhotoOfRoomService
import com.brivirix.service.api.chat.room.NFALReworkUpdateRoomService
import com.brivirix.service.api.chat.search.NFALReworkFindInChatService
import com.brivirix.service.api.chat.user.NFALReworkChatExistUsersService
import com.brivirix.service.api.chat.user.NFALReworkEnterMemberToRoomService
import com.brivirix.service.api.chat.user.NFALReworkLeaveMemberToRoomService
import com.brivirix.service.api.chat.user.NFALReworkSearchMemberService
import com.brivirix.service.api.chat.user.NFALReworkUpdateChatMemberService
import com.brivirix.service.api.chat.user.NFALReworkUpdateFavoriteOrderService
import com.brivirix.service.api.websock.ReworkChatClient
import com.brivirix.service.manager.chat.api.ChatCommentApiImpl
import com.brivirix.service.manager.chat.api.ChatMessageApiImpl
import com.lansavik.foundation.model.browse.BrowseQueryParams
import com.lansavik.foundation.model.browse.BrowseResult
import java.io.IOException
import java.io.InputStream
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext
import kotlinx.coroutines.withContext
import okhttp3.internal.toImmutableList
import timber.log.Timber

/**
 * Log tag for room lookups, observable registration and the sync watchdog warning.
 */
private const val TAG = "rework-chat"

/**
 * Acts as ChatAppManager for callers and as the ReworkChatBroadcaster handed to messageApi and
 * commentApi. It is also the FcmNotificationHandler that findNotificationHandler returns for push
 * data carrying chat_room_id that soriAppManager does not claim.
 */
class ReworkChatManagerImpl(
    val context: Context,
    val accountRepository: AccountRepository,
    val preferenceRepo: PreferenceRepository,
    override val soriAppManager: SoriAppManager,
    override val chatRepository: ChatAppRepository,
    internal val chatMemberRepository: ChatMemberRepository,
    override val chatFileRepository: ChatFileRepository,
    private val chatRepoFactory: ChatRepoFactory,
    private val chatNotificationFactory: ChatNotificationFactory,
    private val mediaScratchFileProvider: MediaScratchFileRepository,
    private val chatEndpoint: String,
    private val chatWebsocketEndpoint: String,
    internal val activityStateManager: ActivityStateManager,
    internal val domainFactory: DomainFactory,
    internal val appChangeNotifier: AppChangeNotifier,
    internal val appNotificationManager: AppNotificationManager
) : ChatAppManager, ReworkChatBroadcaster, FcmNotificationHandler {

    override val chatType: ChatApp = ChatApp.ReworkApp
    /**
     * Every create method appends its observable here, and it stays until removeObservable is
     * called. The wrapper locks single calls only. Iterating it still needs a synchronized block on
     * the list.
     */
    internal val observableChatList = Collections.synchronizedList(mutableListOf<ObservableReworkChat>())
    /**
     * Read from domainFactory when the instance is built. The file existence checks, uploads and
     * downloads below resolve local chat file and preview paths through it.
     */
    private val fileManager: FileManager = domainFactory.fileManager
    /**
     * Converts HEIF downloads to a bitmap file and clears the Glide disk cache in clearChatData.
     */
    private val bitmapManager: BitmapManager = domainFactory.bitmapManager
    /**
     * Built with no replay and no buffer. updateChatState therefore suspends until every current
     * collector has taken the state, and a state emitted while nobody collects is lost.
     */
    internal val chatState = MutableSharedFlow<ChatState>()
    /**
     * Moves from Init to Loading when syncRoom starts, then to Done or Error. As a StateFlow it
     * gives late collectors the last status.
     */
    private val syncRoomState = MutableStateFlow<BrowseSyncStatus>(BrowseSyncStatus.Init)
    /**
     * Starts at -1, so collectors get that value until the observer publishes one. Equal
     * consecutive values are conflated. Any non-zero value makes sends call invalidateUnreadCount
     * first.
     */
    private val changeUnreadRoomState = MutableStateFlow(-1)
    /**
     * Only findEventByPrimaryId needs it, and only for Calendar rooms, so it is created on the
     * first such lookup.
     */
    private val calendarRepository: CalendarRepository by lazy { domainFactory.calendarRepository }
    override val observableChatState: Flow<ChatState> by lazy { chatState.asSharedFlow() }
    override val observableSyncRoomState: Flow<BrowseSyncStatus> by lazy { syncRoomState.asStateFlow() }

    // Starts watching unread room changes the first time the flow is requested
    override val observableChangeUnreadRoomState: Flow<Int> by lazy {
        // The lazy block runs once, so this launch happens once per instance. It is not awaited,
        // so the first collector may still read -1 before the stored count is published.
        CoroutineScope(dispatcher).launch {
            observeChangeUnreadRoom(this)
        }
        changeUnreadRoomState.asStateFlow()
    }
    override val isSupport: Boolean
        get() = true
    /**
     * Created on first access; every caller then gets this one instance.
     */
    override val observableSystemEvent: ObservableChatSystemEvent by lazy { ObservableChatSystemEvent() }

    /**
     * Holds one open room id per AppType. isForegroundRoom only checks whether a room id is among
     * the values, not which app type holds it.
     */
    override var activeChatRoomIds: ConcurrentHashMap<AppType, Long> = ConcurrentHashMap()
    /**
     * isForegroundRoom compares a comment's parent message id with the String half of each pair;
     * the Long half is not read in this class. The LinkedHashSet keeps insertion order.
     */
    override var activeChatCommentParentIds: MutableSet<Pair<Long, String>> =
        Collections.synchronizedSet(LinkedHashSet())

    /**
     * AtomicBoolean makes a flag set on one thread visible to the notification checks on another.
     */
    private var _activeBrowseChatComment = AtomicBoolean(false)
    private var _activeBrowseChatMentions = AtomicBoolean(false)

    /**
     * When true and the app is in the foreground, isForegroundRoom treats every comment
     * notification that has a parent id as foreground.
     */
    override var activeBrowseChatComments: Boolean
        get() = _activeBrowseChatComment.get()
        set(value) {
            _activeBrowseChatComment.set(value)
        }

    override var activeBrowseChatMentions: Boolean
        get() = _activeBrowseChatMentions.get()
        set(value) {
            _activeBrowseChatMentions.set(value)
        }

    override var isAppMovedToBackground: Boolean = false

    /**
     * A dedicated single thread named db-thread, so work sent here never runs in parallel with
     * other work sent here. Room upserts, deletes and broadcasts that follow server calls run on
     * it.
     */
    internal val dispatcher: CoroutineDispatcher by lazy { newFixedThreadPoolContext(1, "db-thread") }
    /**
     * IO limited to parallelism 1, so blocks sent here run one at a time.
     * createOrGetRealtimeChatClient relies on this to keep a single client. sendMessage calls it
     * from inside this same dispatcher, and withContext does not re-dispatch in that case.
     */
    internal val syncDispatcher: CoroutineDispatcher by lazy { Dispatchers.IO.limitedParallelism(1) }

    /**
     * Created on first use by createOrGetRealtimeChatClient. clearChatData destroys it and resets
     * it to null, so the next send builds a new client.
     */
    private var realtimeChatClient: RealtimeChatClient? = null

    /**
     * Built on first use, and reading it also creates chatMessageRepository. It receives this
     * manager's dispatcher and this manager as its broadcaster.
     */
    override val messageApi: ChatMessageApiImpl by lazy {
        ChatMessageApiImpl(
            accountRepository = accountRepository,
            chatRepository = chatRepository,
            chatMessageRepository = chatMessageRepository,
            chatEndpoint = chatEndpoint,
            chatBroadcaster = this,
            dispatcher = dispatcher,
            domainFactory = domainFactory
        )
    }
    /**
     * Same wiring as messageApi plus the comment repository; its first use creates both item
     * repositories.
     */
    override val commentApi: ChatCommentApiImpl by lazy {
        ChatCommentApiImpl(
            accountRepository = accountRepository,
            chatRepository = chatRepository,
            chatMessageRepository = chatMessageRepository,
            chatCommentRepository = chatCommentRepository,
            chatEndpoint = chatEndpoint,
            chatBroadcaster = this,
            dispatcher = dispatcher,
            domainFactory = domainFactory
        )
    }
    /**
     * Each item repository is created once by chatRepoFactory on first access. It is then shared
     * with messageApi, commentApi and the clear methods.
     */
    override val chatMessageRepository: ChatItemRepository<ChatMessageEntity> by lazy {
        chatRepoFactory.createChatMessageRepository()
    }
    override val chatCommentRepository: ChatItemRepository<ChatCommentEntity> by lazy {
        chatRepoFactory.createChatCommentRepository()
    }
    /**
     * The browse repositories are given this manager. deleteRoom and clearChatData also clear
     * their data next to chatRepository.
     */
    override val browseCommentsRepository: ChatBrowserRepository by lazy {
        chatRepoFactory.createBrowseCommentsRepository(this)
    }
    override val browseMentionsRepository: ChatBrowserRepository by lazy {
        chatRepoFactory.createBrowseMentionsRepository(this)
    }
    override val chatSearchRepository: ChatBrowserRepository by lazy {
        chatRepoFactory.createChatSearchRepository(this)
    }

    /**
     * Created from context on first access.
     */
    override val preference: ChatPreference by lazy { ChatPreference.create(context) }

    /**
     * A room already stored under this primary id returns true with no network call; otherwise the
     * server lookup decides. A found room is inserted if missing, but an existing local copy is
     * not updated. Unlike findChatRoomByPrimaryId, the caller's member status is not checked.
     */
    override suspend fun existChatRoomByPrimaryId(primaryId: ChatPrimaryRoomId): Boolean {
        val workingAccount: AccountEntity = accountRepository.workspaceAccount
        val localRoom = chatRepository.findChatRoom(primaryId.primaryId)
        if (localRoom != null) {
            return true
        }

        val service = NFALReworkFindRoomService(chatEndpoint, domainFactory)
        try {
            val result = service.execute(workingAccount, primaryId)

            if (result != null) {
                // The emailAddress!! sits inside the try. An account without an email therefore
                // throws NullPointerException, which also ends in the catch below.
                withContext(dispatcher) {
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
            // Every failure, including the service's own exceptions, is passed through
            // handleNFALException, and whatever that returns is thrown.
            throw e.handleNFALException()
        }
    }

    /**
     * Asks the server even when the room is stored locally, and returns null only when the service
     * returns null. A room where the caller does not exist as a member, or has left, is refused
     * instead of stored.
     */
    override suspend fun findChatRoomByPrimaryId(primaryId: String): ChatRemoteRoom? {
        val workingAccount: AccountEntity = accountRepository.workspaceAccount
        val service = NFALReworkFindRoomService(chatEndpoint, domainFactory)
        try {
            val result = service.execute(workingAccount, PrimarySimpleId.create(primaryId))
                ?: return null

            // This throw is inside the try, so it also passes through handleNFALException. The
            // error carries the refused room's id.
            if (result.selfMemberStatus == ChatMemberStatus.NoExist ||
                result.selfMemberStatus == ChatMemberStatus.Leave
            ) {
                Timber.tag(TAG)
                    .i("findRoom [${result.chatRoomId}] : memberStatus (${result.selfMemberStatus}) ")

                throw NFALException(
                    NFALErrorCode.ErrorNotExistOrLeaveMember, chatRoomId = result.chatRoomId,
                )
            }

            // Inserts the room when it is missing and otherwise overwrites it with the server's
            // copy. Running on dispatcher puts the check and the write on the same thread as the
            // other room writes.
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

    /**
     * Runs on Dispatchers.IO. A missing workspace account throws ErrorUnknown before the try, so
     * it skips handleNFALException. A false reply from the server throws ErrorUnknown inside the
     * try, which does pass through it.
     */
    override suspend fun leaveRoom(chatRoomId: Long) {
        withContext(Dispatchers.IO) {
            val workingAccount = accountRepository.workspaceAccountOrNull
                ?: throw NFALException(NFALErrorCode.ErrorUnknown)

            val service = NFALReworkLeaveMemberToRoomService(chatEndpoint, domainFactory)
            try {
                val result = service.execute(
                    workingAccount,
                    NFALReworkLeaveMemberToRoomService.Param(roomId = chatRoomId)
                )

                // Local cleanup runs only after the server confirms the leave, so a failed request
                // leaves the stored room untouched.
                if (result) {
                    withContext(dispatcher) {
                        leaveRoomCleanup(chatRoomId, workingAccount)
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
     * Blocking, not suspend. An unknown account key returns false without a request; otherwise the
     * server's reply is returned as is and nothing is stored locally.
     */
    override fun enterRoom(accountKey: Long, chatRoomId: Long): Boolean {
        val workspaceAccount = accountRepository.getAccount(accountKey) ?: return false
        val service = NFALReworkEnterMemberToRoomService(chatEndpoint, domainFactory)
        try {
            return service.execute(
                workspaceAccount,
                NFALReworkEnterMemberToRoomService.Param(roomId = chatRoomId)
            )
        } catch (e: Exception) {
            throw e.handleNFALException()
        }
    }

    /**
     * Success needs two steps: the server reports the room as created, then getRoom fetches and
     * stores it. For example, isCreated true with getRoom returning null gives ErrorUnexpected,
     * and a getRoom failure is thrown.
     */
    override suspend fun createRoom(request: ChatRemoteRoom): ChatResultCode {
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALReworkChatCreateRoomService(chatEndpoint, domainFactory)
        try {
            val result = service.execute(account, request)
            if (!result.isCreated) {
                return ChatResultCode.ErrorUnexpected
            }

            val room = getRoom(result.chatRoomId)
            if (room != null) {
                return ChatResultCode.Success
            }

            return ChatResultCode.ErrorUnexpected
        } catch (e: NFALException) {
            // A duplicated id or display name is reported to the caller instead of thrown
            if (e.errorCode == NFALErrorCode.ErrorResponse) {
                // Example: errorCode ErrorResponse with responseCode ChatRoomDuplicatedDisplayName
                // returns ErrorDuplicateName. The same response code under any other error code is
                // thrown.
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

    /**
     * A false reply returns false and leaves every local copy in place. Local cleanup happens only
     * after the server has deleted the room.
     */
    override suspend fun deleteRoom(chatRoomId: Long): Boolean {
        val account = accountRepository.getWorkspaceAccount()

        val service = NFALReworkChatDeleteRoomService(chatEndpoint, domainFactory)
        try {
            val result = service.execute(account, NFALReworkChatDeleteRoomService.Param(chatRoomId))
            if (!result) {
                return false
            }

            // Drop the local copies of the room and notify listeners
            withContext(dispatcher) {
                chatRepository.deleteChatRoom(chatRoomId)
                // Recounted right after the row is removed, so the published unread count no
                // longer includes the deleted room.
                invalidateUnreadCount()
                browseCommentsRepository.deleteChatRoom(chatRoomId)
                browseMentionsRepository.deleteChatRoom(chatRoomId)
                // A null type matches every registered observer for this room id, whatever its
                // broadcast type.
                broadcastChange(chatRoomId, null)
                appChangeNotifier.notifyChatRoomChange(account.id, chatRoomId)
            }
            return result
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    /**
     * The photo is not written locally here. After the server accepts it, getRoom refetches and
     * upserts the room, and true means that refetch returned a room.
     */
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

            val room = getRoom(chatRoomId)
            return room != null
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    /**
     * Follows createRoom. The server update is followed by getRoom to store the server's copy of
     * the room, and duplicated ids or names become ErrorDuplicateName.
     */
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

    /**
     * Blocking call. An empty email list returns an empty result without contacting the server.
     */
    override fun checkExistUsers(
        roomId: Long?,
        emails: List<String>
    ): List<Pair<String, ChatFindMemberStatus>> {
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

    /**
     * Splits members into a required list and a pending list, returned in that order. Members of
     * Unknown type are left out of the first pass but can still be added from results, matched by
     * email without regard to case.
     */
    override fun updateMemberState(results: List<Pair<String, ChatFindMemberStatus>>, list: List<ChatRemoteMember>): Pair<List<ChatRemoteMember>, List<ChatRemoteMember>> {
        val pendingMemebrs = mutableListOf<ChatRemoteMember>()
        val requiredMembers = mutableListOf<ChatRemoteMember>()
        list.filter { it.type != ChatMemberType.Unknown && it.status == ChatMemberStatus.Pending }.let { pendingMemebrs.addAll(it) }
        list.filter { it.type != ChatMemberType.Unknown && it.status != ChatMemberStatus.Pending }.let { requiredMembers.addAll(it) }
        // Example: list holds a@x as Pending, b@x with another status, and c@x of Unknown type,
        // and results mark c@x Yes. Pending is then [a@x], and required is [b@x, c@x], with c@x's
        // photoUrl taken from its stored member.
        results.filter { it.second == ChatFindMemberStatus.Pending }
                .map { it.first }
                .forEach { email ->
                    val foundItem = list.firstOrNull { it.email.equals(email, true) }
                    if (foundItem != null && !pendingMemebrs.contains(foundItem)) {
                        // photoUrl comes from the stored member with this email, or is null when
                        // none is stored.
                        val entity = chatMemberRepository.findMember(-1L, foundItem.email)
                        pendingMemebrs.add(foundItem.copy(status = ChatMemberStatus.Pending, photoUrl = entity?.avatarUrl))
                    }
                }

        // Results marked Yes add the member, with its photo looked up the same way, unless that
        // exact item is already in the required list.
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
     * The local notification status and attributes are written only after the server accepts them.
     * No observer is invoked here.
     */
    override suspend fun updateRoomNotification(chatRoomId: Long, status: ChatNotificationStatus, attrs: List<ChatNotificationAttr>): Boolean {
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

    /**
     * The new access role is stored locally only after the server accepts it. Observers are not
     * invoked.
     */
    override suspend fun changeAccessRole(chatRoomId: Long, accessRole: ChatRoomAccessRole): Boolean {
        val account = accountRepository.getWorkspaceAccount()
        val updateChatApi = NFALReworkChangeAccessRoleOfRoomService(chatEndpoint, domainFactory)
        try {
            val result = updateChatApi.execute(account,
                    NFALReworkChangeAccessRoleOfRoomService.Param(chatRoomId, accessRole))

            if (!result) {
                return false
            }

            chatRepository.updateAccessRole(chatRoomId, accessRole)
            return true
        } catch (err: NFALException) {
            throw handleNFALException(err)
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    /**
     * After the server accepts the change, the favorite flag is stored and the ChatRoom-type
     * observers of this room are invoked.
     */
    override suspend fun updateRoomFavorite(chatRoomId: Long, favorite: Boolean): Boolean {
        val account = accountRepository.getWorkspaceAccount()
        val updateChatApi = NFALReworkUpdateChatMemberService(chatEndpoint, domainFactory)

        try {
            val result = updateChatApi.execute(account,
                    NFALReworkUpdateChatMemberService.Param.FavoriteParam(chatRoomId, favorite = favorite))

            if (!result) {
                return false
            }

            chatRepository.updateFavorite(chatRoomId, favorite)
            broadcastChange(chatRoomId, ChatBroadcastType.ChatRoom)
            return true
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    /**
     * Blocking. An empty keyword returns an empty list without a request.
     */
    override fun searchMember(keyword: String): List<ChatRemoteMember> {
        if (keyword.isEmpty()) {
            return emptyList()
        }

        val account = accountRepository.getWorkspaceAccount()
        val searchAPi = NFALReworkSearchMemberService(chatEndpoint, domainFactory)
        return try {
            searchAPi.execute(account, keyword)
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    /**
     * Works in two phases on two dispatchers. The member list is fetched on syncDispatcher, then
     * written on dispatcher through the five-argument assignMembersOfRoom. The fetched value is
     * returned after the write finishes.
     */
    override suspend fun assignMembersOfRoom(account: AccountEntity, chatRoomId: Long): AssignChatMember {
        val getMembersApi = NFALReworkGetRoomMemberService(chatEndpoint, domainFactory)
        val assignchatMember = try {
            withContext(syncDispatcher) {
                getMembersApi.execute(account, chatRoomId)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Exception) {
            throw handleNFALException(t)
        }

        try {
            val ownerMembers = assignchatMember.chatMembers
            val chatMemberLastMessageIdOfRoom = assignchatMember.chatMemberLastMessageIds
            val lastReadMessageId = assignchatMember.lastReadMessageId
            withContext(dispatcher) {
                assignMembersOfRoom(account, ownerMembers, chatRoomId, lastReadMessageId, chatMemberLastMessageIdOfRoom)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Exception) {
            throw handleNFALException(t)
        }

        return assignchatMember
    }

    override suspend fun createOrGetRealtimeChatClient(): RealtimeChatClient {
        // Checked and created on the sync dispatcher so only one client is kept.
        return withContext(syncDispatcher) {
            realtimeChatClient?.let { return@withContext it }
            // The listener receives this manager so that realtime events can call back into it.
            val client = ReworkChatClient(
                chatWebsocketEndpoint,
                domainFactory,
                ReworkChatRealtimeListener(this@ReworkChatManagerImpl)
            )
            realtimeChatClient = client
            client
        }
    }

    /**
     * Incoming transient chat items (websocket)
     */
    internal suspend fun updateTransientItems(chatRoomId: Long?, account: AccountEntity, parentId: String?, remoteItem: ChatRemoteComment) {
        // When a room id is given, the browse comments repository gets the item first, and a true
        // result ends the method. Both repository calls use remoteItem.chatRoomId; the chatRoomId
        // argument only decides whether that first attempt is made.
        if (chatRoomId != null) {
            if (browseCommentsRepository.insertOrUpdateItem(
                    account.id,
                    account.emailAddress!!,
                    remoteItem.chatRoomId,
                    parentId,
                    remoteItem
                )
            ) {
                return
            }
        }

        // Builds a local item with a fresh random serverId and instanceId, created at the current
        // time. messageId falls back to that serverId when the remote item has no clientId, and
        // attachmentCount is 0 when it has no files.
        val chatItem = withContext(syncDispatcher) {
            val now = System.currentTimeMillis()
            val serverId = UUID.randomUUID().toString()
            // A sender with no stored member ends the whole method without inserting anything.
            val contact = getContact(remoteItem.sender) ?: return@withContext null
            ChatItem(
                localId = 0L,
                serverId = serverId,
                messageId = remoteItem.clientId ?: serverId,
                created = now,
                replyId = parentId,
                fromId = contact.id,
                channel = CHANNEL_WEB,
                message = remoteItem.content,
                attachmentCount = remoteItem.files?.size ?: 0,
                feedAttachmentCount = 0,
                instanceId = UUID.randomUUID().toString(),
                status = STATUS_WEB_POST_IMMEDIATELY_SUCCESS,
                type = remoteItem.type
            )
        } ?: return

        browseCommentsRepository.insertByChatItem(
            account.id,
            account.emailAddress!!,
            remoteItem.chatRoomId,
            chatItem,
            remoteItem
        )
    }

    /**
     * The stored member [email] names, or null for a sender the app has not seen.
     */
    private fun getContact(email: String) = chatMemberRepository.findMember(-1L, email)

    /**
     * Any value other than 0, including the initial -1, triggers a recount first. Example: the
     * state is -1 and the stored count is 3, so the state becomes 3. sendMessage then sees 3 and
     * recounts again.
     */
    override suspend fun sendReadMessage(chatRoomId: Long, chatMessageId: String) {
        if (changeUnreadRoomState.value != 0) {
            invalidateUnreadCount()
        }

        val socketMessage = ChatSocketMessage.ReadMessage(chatRoomId, chatMessageId)
        sendMessage(socketMessage)
    }

    /**
     * Runs on syncDispatcher and builds the realtime client on first use, so the first send also
     * creates the client.
     */
    override suspend fun sendMessage(message: ChatSocketMessage) {
        withContext(syncDispatcher) {
            if (changeUnreadRoomState.value != 0) {
                invalidateUnreadCount()
            }

            val chatClient = createOrGetRealtimeChatClient()
            chatClient.sendMessage(message)
        }
    }

    /**
     * Launches on dispatcher and returns at once. currentState receives the connection state
     * before closeChat runs. With no client yet, one is built just to be closed, and if anything
     * throws before currentState runs, the callback is not called.
     */
    override fun closeChatClient(currentState: (Boolean) -> Unit) {
        CoroutineScope(dispatcher).launch {
            try {
                val chatClient = createOrGetRealtimeChatClient()
                val isConnected = chatClient.isConnected()
                currentState(isConnected)
                chatClient.closeChat()
            } catch (e: Exception) {
            }
        }
    }

    override suspend fun findChatRoomByChatRoomId(chatRoomId: Long): ChatRoomEntity? {
        // 먼저 저장된 DB에서 검색.
        val chatRoom = chatRepository.getChatRoom(chatRoomId)
        if (chatRoom != null) {
            return chatRoom
        }

        // 서버에 연결된 조건에서 강제로 채널 정보를 가져온다.
        return try {
            val room = getRoom(chatRoomId)
            // getRoom upserts the room, so the result is re-read from chatRepository to return the
            // stored entity rather than the remote copy. Any failure returns null.
            if (room != null) chatRepository.getChatRoom(chatRoomId) else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The local lookup and the workspace account are read outside the try, so their errors reach
     * the caller. Failures in the server path return null.
     */
    override suspend fun findChatRoomIdentityByPrimaryId(primaryId: String): ChatRoomIdentity? {
        val chatRoom = chatRepository.findChatRoom(primaryId)
        val account = accountRepository.getWorkspaceAccount()

        try {
            if (chatRoom != null) {
                return ChatRoomIdentity(account, chatRoom, findEventByPrimaryId(chatRoom))
            }

            // not stored locally: look the room up on the server, then load it by its id
            val remote = findChatRoomByPrimaryId(primaryId) ?: return null
            val room = chatRepository.getChatRoom(remote.chatRoomId) ?: return null
            return ChatRoomIdentity(account, room, findEventByPrimaryId(room))
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Only Calendar rooms map to an event. Any other room, or a calendar room with no matching
     * event, gives -1.
     */
    private fun findEventByPrimaryId(chatRoom: ChatRoomEntity): Long {
        if (chatRoom.roomType != ChatRoomType.Calendar) {
            return -1L
        }
        val primaryId = PrimaryEventId.create(chatRoom.primaryId)
        return calendarRepository.findEventIdByPrimaryEventId(chatRoom.accountKey, primaryId) ?: -1L
    }

    /**
     * The file is wrapped as a UriIFile over its URI. replaceFile contributes only its digest,
     * which is null when nothing is replaced.
     */
    override suspend fun fileUpload(
        fileItem: ChatUploadFile,
        previewFile: IFile?,
        replaceFile: ReplaceFile?,
        callback: FileUploadProgressCallback?
    ): ChatRemoteFile? {
        val fileUri = fileItem.fileUri
        val fileType = fileItem.fileType
        val iFile = UriIFile(fileManager, fileItem.fileName, fileUri)
        val service = NFALReworkFileUpload(chatEndpoint, domainFactory)
        val account = accountRepository.getWorkspaceAccount()

        try {
            return service.execute(
                account,
                NFALReworkFileUpload.Param(
                    fileItem.chatRoomId,
                    fileItem.fileName,
                    fileUri,
                    fileType,
                    iFile,
                    fileItem.dimension,
                    previewFile,
                    fileItem.rename,
                    replaceFile?.digest,
                    callback
                )
            )
        } catch (e: Exception) {
            throw handleNFALException(e)
        } finally {
            // Runs on success and on failure, so scratch files for this URI are cleared after
            // every upload attempt.
            mediaScratchFileProvider.clearTempFiles(fileUri)
        }
    }

    /**
     * Local check only; neither this method nor existFile downloads anything.
     */
    override fun existPreviewImage(chatRoomId: Long, fileKey: String): Boolean {
        val file = fileManager.createChatFilePreview(chatRoomId, fileKey)
        return file.exists()
    }

    override fun existFile(chatRoomId: Long, fileKey: String): Boolean {
        val file = fileManager.createChatFile(chatRoomId, fileKey)
        return file.exists()
    }

    /**
     * Prefers local files, then a downloaded preview, then the full file. Example for image/gif
     * with tryShowThumbnail false: a local preview is ignored and a local full file is returned;
     * otherwise the preview download runs but is not used, and the full file is downloaded. For a
     * video with no local preview, a non-empty downloaded preview is returned.
     */
    override fun downloadPreviewImage(
        chatRoomId: Long,
        fileKey: String,
        fileType: String,
        tryShowThumbnail: Boolean
    ): InputStream {
        val useThumbnail = fileType != "image/gif"
        if (useThumbnail || tryShowThumbnail) {
            val expectedPreview = fileManager.createChatFilePreview(chatRoomId, fileKey)
            if (expectedPreview.exists()) {
                return expectedPreview.newBufferedInputStream()
            }
        }
        val expectedFile = fileManager.createChatFile(chatRoomId, fileKey)
        if (expectedFile.exists()) {
            // A stored video file is not returned at this step, so videos go on to the preview
            // download.
            if (!fileType.startsWith("video")) {
                return expectedFile.newBufferedInputStream()
            }
        }

        try {
            val preview = fileManager.createChatFilePreview(chatRoomId, fileKey)
            val downloaded = fileDownloadInternal(
                chatRoomId,
                fileKey,
                ChatDownloadType.FilePreview,
                preview,
                null,
                null
            )
            if (useThumbnail && downloaded.exists() && downloaded.length() > 0) {
                return downloaded.newBufferedInputStream()
            }
        } catch (e: Exception) {
            Timber.v(e, "Preview not exist")
        }


        // Reached when no usable preview exists. fileDownload returns the cached full file or
        // downloads it. HEIF files are converted to a bitmap file first, and the raw file is
        // returned when conversion gives null.
        val downloadFile = fileDownload(chatRoomId, fileKey, ChatDownloadType.File, null, null)
        if (MimeTable.isHeifType(fileType)) {
            try {
                val bitmapFile = bitmapManager.convertHeifToBitmap(downloadFile)
                if (bitmapFile != null) {
                    return bitmapFile.newBufferedInputStream()
                }
            } catch (e: IOException) {
                throw e
            }
        }

        return downloadFile.newBufferedInputStream()
    }

    /**
     * Maps failures to NFALException without handleNFALException. The service's NFALExceptions
     * pass through, IOException becomes ErrorNetworkIssue, and anything else becomes ErrorUnknown,
     * each keeping the cause.
     */
    private fun fileDownloadInternal(
        chatRoomId: Long,
        fileKey: String,
        downloadType: ChatDownloadType,
        file: IFile,
        cancellationSignal: CancellationSignal?,
        progressCallback: ((Int) -> Unit)?
    ): IFile {
        val service = NFALReworkFileDownloadService(chatEndpoint, domainFactory)
        val account = accountRepository.getWorkspaceAccount()

        try {
            return service.execute(
                account,
                NFALReworkFileDownloadService.Param(
                    chatRoomId,
                    fileKey,
                    downloadType,
                    file,
                    cancellationSignal,
                    progressCallback
                )
            )
        } catch (e: NFALException) {
            // Failed preview downloads are rethrown without the wtf log; other download types are
            // logged first.
            if (downloadType != ChatDownloadType.FilePreview) {
                Timber.wtf(e)
            }
            throw e
        } catch (e: IOException) {
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, cause = e)
        } catch (e: Exception) {
            throw NFALException(NFALErrorCode.ErrorUnknown, cause = e)
        }
    }

    /**
     * Returns the cached file for this room and key without a request when it exists. The path
     * comes from createChatFile for every download type.
     */
    override fun fileDownload(
        chatRoomId: Long,
        fileKey: String,
        downloadType: ChatDownloadType,
        cancellationSignal: CancellationSignal?,
        progressCallback: ((Int) -> Unit)?
    ): IFile {
        val file = fileManager.createChatFile(chatRoomId, fileKey)
        if (file.exists()) {
            return file
        }

        return fileDownloadInternal(
            chatRoomId,
            fileKey,
            downloadType,
            file,
            cancellationSignal,
            progressCallback
        )
    }

    /**
     * Returns null both when the service returns null and when the lookup fails. Failures are only
     * logged.
     */
    override suspend fun existFileOrNull(chatRoomId: Long, fileName: String): ChatRemoteFile? {
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALReworkExistFileService(chatEndpoint, domainFactory)
        try {
            return service.execute(
                account,
                NFALReworkExistFileService.Param(chatRoomId, fileName)
            )
        } catch (e: Exception) {
            Timber.w("existFileOrNull failed %s", e.message)
        }

        return null
    }

    /**
     * Any failure returns false instead of throwing.
     */
    override suspend fun fileUploadCancel(chatRoomId: Long, cancelFileKeyList: List<String>): Boolean {
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALReworkReplaceFileCancelService(chatEndpoint, domainFactory)

        return try {
            service.execute(
                account,
                NFALReworkReplaceFileCancelService.Param(chatRoomId, cancelFileKeyList)
            )
        } catch (e: Exception) {
            Timber.w("existFileOrNull failed %s", e.message)
            false
        }
    }

    /**
     * Unlike updateRoomFavorite, the returned flag is not checked before the local order is
     * stored. The flag is returned after the write.
     */
    override suspend fun updateFavoriteOrder(orders: List<Long>): Boolean {
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALReworkUpdateFavoriteOrderService(chatEndpoint, domainFactory)
        return try {
            val result = service.execute(
                account,
                NFALReworkUpdateFavoriteOrderService.Param(orders)
            )

            chatRepository.updateFavoriteOrder(orders)

            result
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    /**
     * Works like updateFavoriteOrder: the archive flag is stored locally whatever the service
     * returns, and that result is passed back.
     */
    override suspend fun changeToArchive(chatRoomId: Long, archive: Boolean): Boolean {
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALReworkChangeToArchiveService(chatEndpoint, domainFactory)

        return try {
            val result = service.execute(
                account,
                NFALReworkChangeToArchiveService.Param(chatRoomId, archive)
            )

            chatRepository.updateArchive(chatRoomId, archive)

            result
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    /**
     * Change chat to rework-channel
     */
    override suspend fun convertToChannel(chatRoomId: Long, displayName: String): ChatRoomEntity {
        // A new channel primary id is generated here and sent with the conversion. The converted
        // room is then found by that id and stored by findChatRoomByPrimaryId, and all observers
        // of the old room id are invoked. The stored entity is returned under the room id the
        // server reports, and a missing room at either step throws.
        val account = accountRepository.getWorkspaceAccount()

        val chatRoomService = NFALReworkChatConvertRoomService(chatEndpoint, domainFactory)
        val room = try {
            val newId = PrimaryChannelId.create()
            val parameter =
                NFALReworkChatConvertRoomService.Param(chatRoomId, displayName, newId)

            if (!chatRoomService.execute(account, parameter)) {
                throw NFALException(
                    NFALErrorCode.ErrorUnknown
                )
            }

            val remote = findChatRoomByPrimaryId(newId.primaryId) ?: throw NPDebug.shouldNotBeHere()

            // broadcast msg
            broadcastChange(chatRoomId, null)

            remote
        } catch (e: Exception) {
            throw handleNFALException(e)
        }

        return try {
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
        // Null from the service returns null without touching the local store. createRoom,
        // updateRoom, updateChatPhoto and findChatRoomByChatRoomId use this method to refresh the
        // local row.
        val account = accountRepository.getWorkspaceAccount()

        val chatRoomService = NFALReworkGetRoomService(chatEndpoint, domainFactory)
        try {
            val room = chatRoomService.execute(account, chatRoomId) ?: return null
            // Rooms where the account does not exist as a member, or has left, are refused. The
            // throw is inside the try, so it still passes through handleNFALException.
            if (room.selfMemberStatus == ChatMemberStatus.NoExist || room.selfMemberStatus == ChatMemberStatus.Leave) {
                Timber.tag(TAG).i("getRoom [${room.chatRoomId}] : memberStatus (${room.selfMemberStatus}) ")
                throw NFALException(NFALErrorCode.ErrorNotExistOrLeaveMember, chatRoomId = room.chatRoomId)
            }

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

    /**
     * Each create method appends a new observable. Calling one twice for the same room registers
     * two, and broadcasts invoke both. The two chat-room variants differ only in the boolean given
     * to ObservableChatRoom.
     */
    override fun createChatRoomObservable(
        accountId: Long,
        chatRoomId: Long
    ): ObservableChatRoom {
        return ObservableChatRoom(accountId, chatRoomId, false, chatRepository).apply {
            observableChatList.add(this)
            Timber.tag(TAG).v("<<<<< add chat-room observable - roomId:$chatRoomId, size:${observableChatList.size}")
        }
    }

    override fun createChatRoomChangeObservable(
        accountId: Long,
        chatRoomId: Long
    ): ObservableChatRoom {
        return ObservableChatRoom(accountId, chatRoomId, true, chatRepository).apply {
            observableChatList.add(this)
            Timber.tag(TAG).v("<<<<< add chat-room observable - roomId:$chatRoomId, size:${observableChatList.size}")
        }
    }

    override fun createChatParentMessageObservable(accountId: Long, chatRoomId: Long, parent: ChatParent): ObservableChatParentMessage {
        return ObservableChatParentMessage(accountId, chatRoomId, parent, chatMessageRepository).apply {
            observableChatList.add(this)
            Timber.tag(TAG).v("<<<<< add chat-parentMessage observable - roomId:$chatRoomId, size:${observableChatList.size}")
        }
    }

    override fun createChatCommentsObservable(accountId: Long, chatRoomId: Long, parent: ChatParent): ObservableChatComments {
        return ObservableChatComments(accountId, chatRoomId, parent, chatCommentRepository).apply {
            observableChatList.add(this)
            Timber.tag(TAG).v("<<<<< add chat-comments observable - roomId:$chatRoomId, size:${observableChatList.size}")
        }
    }

    /**
     * Each call builds and registers a new ObservableChannels, and no log line is written for it.
     */
    override fun createOrGetChannelRoomObservable(): ObservableChannels {
        return ObservableChannels(chatRepository).apply {
            observableChatList.add(this)
        }
    }

    override fun createChatMembersObservable(accountId: Long, chatRoomId: Long): ObservableChatMembers {
        return ObservableChatMembers(accountId, chatRoomId, chatRepository).apply {
            observableChatList.add(this)
            Timber.tag(TAG).v("<<<<< add chat-members observable - roomId:$chatRoomId, size:${observableChatList.size}")
        }
    }

    override fun createChatTypingObservable(accountId: Long, chatRoomId: Long): ObservableChatTyping {
        return ObservableChatTyping(accountId, chatRoomId, chatRepository).apply {
            observableChatList.add(this)
            Timber.tag(TAG).v("<<<<< add chat-typing observable - roomId:$chatRoomId, size:${observableChatList.size}")
        }
    }

    override fun createChatReadObservable(accountId: Long, chatRoomId: Long): ObservableChatRead {
        return ObservableChatRead(accountId, chatRoomId, chatRepository).apply {
            observableChatList.add(this)
            Timber.tag(TAG).v("<<<<< add chat-read observable - roomId:$chatRoomId, size:${observableChatList.size}")
        }
    }

    override fun createChatMessageObservable(accountId: Long, chatRoomId: Long, parent: ChatParent): ObservableChatMessages {
        return ObservableChatMessages(accountId, chatRoomId, parent, chatMessageRepository).apply {
            observableChatList.add(this)
            Timber.tag(TAG).v("<<<<< add chat-message observable - roomId:$chatRoomId, size:${observableChatList.size}")
        }
    }

    /**
     * List.remove drops only the first entry that equals the argument.
     */
    override fun removeObservable(observable: ObservableReworkChat) {
        observableChatList.remove(observable)
        Timber.tag(TAG).v(">>>> remove chat observable - ${observable.roomId}")
    }

    /**
     * Blocking. An empty member list returns false without a request, and local room data is not
     * updated here.
     */
    override fun leaveMember(
        account: AccountEntity,
        chatRoomId: Long,
        members: List<String>
    ): Boolean {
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

    /**
     * Same pattern as leaveMember: an empty list gives false, and the pairs are sent with their
     * statuses as given.
     */
    override fun inviteMember(
        account: AccountEntity,
        chatRoomId: Long,
        members: List<Pair<String, ChatFindMemberStatus>>
    ): Boolean {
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

    /**
     * Example: items with room ids 5, 5 and 7 give 5 and 7 with the server's hasNext. An empty
     * page gives hasNext false whatever the server said, and the third BrowseResult argument is 0
     * in both branches.
     */
    override suspend fun browsePublicChannels(queryParam: BrowseQueryParams): BrowseResult<ChatRemoteRoom> {
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALReworkBrowsePublicChannelsService(chatEndpoint, domainFactory)
        try {
            val response = service.execute(account, NFALReworkBrowsePublicChannelsService.Param(queryParam))
            if (response.items.isEmpty()) {
                return BrowseResult(
                    emptyList<ChatRemoteRoom>(),
                    false,
                    0
                )
            } else {
                return BrowseResult(
                    response.items.distinctBy { it.chatRoomId },
                    response.hasNext,
                    0
                )
            }
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    /**
     * An empty page is replaced by an empty result with hasNext false. A non-empty response is
     * returned unchanged, without the room-id dedupe used by browsePublicChannels.
     */
    override suspend fun browseComments(queryParam: BrowseQueryParams): BrowseResult<TransientChatData> {
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALReworkBrowseCommentsService(chatEndpoint, domainFactory)

        try {
            val response = service.execute(account, NFALReworkBrowseCommentsService.Param(queryParam))
            if (response.items.isEmpty()) {
                return BrowseResult(
                    emptyList(),
                    false,
                    0
                )
            } else {
                return response
            }
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    /**
     * Handles an empty page the same way as browseComments, using the in-chat search service.
     */
    override suspend fun findInChat(queryParam: BrowseQueryParams): BrowseResult<TransientChatData> {
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALReworkFindInChatService(chatEndpoint, domainFactory)

        try {
            val response = service.execute(account, NFALReworkFindInChatService.Param(queryParam))
            if (response.items.isEmpty()) {
                return BrowseResult(
                    emptyList(),
                    false,
                    0
                )
            } else {
                return response
            }
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    /**
     * Handles an empty page the same way as browseComments, using the mentions service.
     */
    override suspend fun browseMentions(queryParam: BrowseQueryParams): BrowseResult<TransientChatData> {
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALReworkBrowseMentionsService(chatEndpoint, domainFactory)

        try {
            val response = service.execute(account, NFALReworkBrowseMentionsService.Param(queryParam))
            if (response.items.isEmpty()) {
                return BrowseResult(
                    emptyList(),
                    false,
                    0
                )
            } else {
                return response
            }
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    /**
     * Handles an empty page the same way, with the request limited to one room and file kind.
     */
    override suspend fun browseFiles(chatRoomId: Long, fileKind: FileKind, queryParam: BrowseQueryParams): BrowseResult<ChatRemoteFile> {
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALReworkBrowseFileService(chatEndpoint, domainFactory)

        try {
            val response = service.execute(account, NFALReworkBrowseFileService.Param(chatRoomId, fileKind, queryParam))
            if (response.items.isEmpty()) {
                return BrowseResult(
                    emptyList(),
                    false,
                    0
                )
            } else {
                return response
            }
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    /**
     * Only the account read happens before this returns. The upsert is launched on dispatcher and
     * not awaited, so the room may not be stored yet on return, and its errors never reach the
     * caller.
     */
    override suspend fun selectChannel(chatRoom: ChatRemoteRoom) {
        val account = accountRepository.getWorkspaceAccount()
        CoroutineScope(dispatcher).launch {
            val localChatRoom = chatRepository.getChatRoom(chatRoom.chatRoomId)
            if (localChatRoom == null) {
                chatRepository.insertRoom(account.id, account.emailAddress!!, chatRoom)
            } else {
                chatRepository.updateChatRoom(account.id, account.emailAddress!!, chatRoom)
            }
        }
    }

    /**
     * Picks a mode from the latest stored room info. The account and that info are read before the
     * try, so their failures propagate instead of setting the Error status.
     */
    override suspend fun syncRoom() = withContext(syncDispatcher) {
        val account = accountRepository.getWorkspaceAccount()
        val latestChatRoom =  chatRepository.latestChatRoomInfo(account.id)
        try {
            syncRoomState.emit(BrowseSyncStatus.Loading)
            // First sync: no range, rooms filtered by creation time, 40 per page, ascending.
            val result = if (latestChatRoom == null) {
                val queryParams = GetChatQueryParam(
                    range = null,
                    filterType = ChatItemFilterType.RoomCreatedAt,
                    limit = 40,
                    sort = ChatItemSort.Asc
                )
                syncRoomInternal(account, queryParams, true)
            } else {
                // Incremental sync starts from the latest stored room id and update time, with
                // hasPrevious false. Rooms are filtered by update time, 20 per page, ascending.
                val position = ChatItemPosition(latestChatRoom.latestChatRoomId.toString(), latestChatRoom.latestChatRoomUpdatedAt)
                val range = ChatItemRange(position, hasPrevious = false)
                val queryParams = GetChatQueryParam(
                    range = range,
                    filterType = ChatItemFilterType.RoomUpdatedAt,
                    limit = 20,
                    sort = ChatItemSort.Asc
                )
                syncRoomInternal(account, queryParams, false)
            }

            val initSync = latestChatRoom == null
            if (result.isNotEmpty()) {
                // Storing the rooms runs on its own coroutine and is not awaited. Done below means
                // the fetch finished, not the save, and errors from saveSyncedRooms never reach this
                // catch.
                CoroutineScope(dispatcher).launch {
                    saveSyncedRooms(result, this@ReworkChatManagerImpl, account, initSync)
                }
            }
            syncRoomState.emit(BrowseSyncStatus.Done)
        } catch (e: Exception) {
            Timber.wtf(e)
            syncRoomState.emit(BrowseSyncStatus.Error)
        }
    }

    /**
     * Requests page after page, advancing skip by the number of rooms returned, until a page comes
     * back empty. Example: pages of 20, 20 and 5 rooms followed by an empty page are requested
     * with skip 0, 20, 40 and 45, which gathers 45 rooms before dedupe.
     */
    private fun syncRoomInternal(account: AccountEntity, params: GetChatQueryParam, initSync: Boolean): List<ChatRoomWithMembers> {
        val service = NFALReworkGetRoomListService(chatEndpoint, domainFactory)
        var skip = 0
        var loopCount = 0

        try {
            val rooms = ArrayList<ChatRoomWithMembers>()
            var next = params.copy()
            // Pages through the room list until the server returns no more rooms; the watchdog bounds the loop.
            while (true) {
                Timber.v(">>>> room [start] skip:%d", next.skip)
                val response = service.execute(
                    account = account,
                    param = NFALReworkGetRoomListService.Param(next, initial = initSync)
                )
                if (response.isEmpty()) {
                    break
                }

                val items = response.map {
                    ChatRoomWithMembers(
                        it.toEntity(account.id, account.emailAddress!!, chatRepository.createEmptyRoom()),
                        it.members ?: emptyList()
                    )
                }
                if (items.isNotEmpty()) {
                    rooms += items
                }
                // loopCount is checked before it is incremented, so the loop stops after at most
                // 1002 non-empty pages and keeps the rooms already gathered.
                if (loopCount > 1000) {
                    Timber.tag(TAG).w("WatchDog!!! - Looping [%s]", params.range)
                    break
                }
                loopCount++
                skip += response.size
                next = next.copy(skip = skip)
            }
            // distinctBy keeps the first copy of a room that appears on two pages.
            return rooms.distinctBy { it.chatRoom.chatRoomId }
        } catch (e: Exception) {
            throw e
        }
    }

    /**
     * Clears soriAppManager's data first, then this app's chat data.
     */
    override fun clearData() {
        soriAppManager.clearData()
        clearChatData()
    }

    /**
     * Files, stored chat data, room metadata and the Glide disk cache are cleared before this
     * returns. The browse repositories, the unread count and the realtime client are reset later
     * on dispatcher.
     */
    override fun clearChatData() {
        chatFileRepository.deleteAllFiles()
        chatRepository.clearAllData()
        chatRepository.clearChatRoomMeta()

        bitmapManager.clearGlideDiskCache()

        CoroutineScope(dispatcher).launch {
            browseCommentsRepository.clear()
            browseMentionsRepository.clear()

            // With the count at 0, sendReadMessage and sendMessage skip their recount until
            // invalidateUnreadCount runs again.
            changeUnreadRoomState.emit(0)
            realtimeChatClient?.destroy()
            realtimeChatClient = null
        }
    }

    override fun clearMemoryCache() {
        soriAppManager.clearMemoryCache()
    }

    /**
     * soriAppManager gets the first chance at the data. Any other payload with a chat_room_id key
     * is handled here, and anything else returns null.
     */
    override fun findNotificationHandler(data: Map<String, String>): FcmNotificationHandler? {
        if (soriAppManager.isChatNotification(data)) {
            return soriAppManager
        }

        if (data.containsKey("chat_room_id")) {
            return this
        }

        return null
    }

    /**
     * Applies clearDeleteChatMessage to both the message and the comment repositories.
     */
    override suspend fun clearDeleteChatMessage() {
        chatMessageRepository.clearDeleteChatMessage()
        chatCommentRepository.clearDeleteChatMessage()
    }

    /**
     * Returns both endpoints on two lines for logging.
     */
    override fun logServerUrl(): String {
        return "chatUrl:$chatEndpoint\nchatWebsocketUrl:$chatWebsocketEndpoint"
    }

    /**
     * Reads comment_id, reaction_type and object_type from the payload, each possibly null.
     * isForegroundRoom is passed so the created notification can check it. The full data map then
     * goes to notificationItem.
     */
    override fun notificationChat(
        context: Context,
        title: String?,
        body: String?,
        receivedTime: Long?,
        data: Map<String, String>
    ) {
        Timber
            .tag("FcmPush")
            .i("onReceived[OfficeMail-Chat]")

        val commentId = data["comment_id"]
        val reactionType = data["reaction_type"]
        val objectType = data["object_type"]
        val chatNotification = chatNotificationFactory.createNotification(context, objectType, commentId, reactionType, ::isForegroundRoom)
        chatNotification.notificationItem(data)
    }

    /**
     * The factory may return null, in which case nothing is cleared.
     */
    override fun clearNotification(chatParent: ChatParent) {
        val chatNotification = chatNotificationFactory.createNotification(
            context,
            chatParent,
            ::isForegroundRoom
        )
        chatNotification?.clearNotifications(chatParent)
    }

    /**
     * Message: true only when some registered observable has this room id and some app type has it
     * as its active room. Comment: false without a parent id; true when the app is in the
     * foreground with comment browsing active; otherwise true when an active comment parent has
     * this id. Example: a comment on parent p1 while the app is in the background counts only if a
     * pair holding p1 is present.
     */
    @Suppress("NAME_SHADOWING")
    internal fun isForegroundRoom(
        notificationType: ChatNotificationType,
        roomId: Long,
        parentMessageId: String?
    ): Boolean {

        when (notificationType) {
            ChatNotificationType.Message -> {
                val foundChatBuilder = observableChatList
                    .toImmutableList()
                    .filterNotNull()
                    .firstOrNull { it.roomId == roomId }
                return if (foundChatBuilder != null) {
                    val currentRoomIds = activeChatRoomIds.values
                    currentRoomIds.contains(roomId)
                } else {
                    false
                }
            }
            ChatNotificationType.Comment -> {
                if (parentMessageId.isNullOrBlank()) {
                    return false
                }

                if (activityStateManager.isAppInForeground() && activeBrowseChatComments) {
                    return true
                }

                val foundCommentParent = activeChatCommentParentIds.firstOrNull { it.second == parentMessageId }
                return foundCommentParent != null
            }
        }
    }

    override suspend fun broadcastTyping() {
        // Works on a copy of the list and invokes every Typing observer, whatever its room.
        val chatList = observableChatList.toImmutableList().filterNotNull()
        if (chatList.isEmpty()) return
        chatList.filter { it.broadcastType == ChatBroadcastType.Typing }
            .forEach {
                it.invoke(Unit)
            }
    }

    /**
     * Example: type null invokes every observer of room 5, while type ChatRoom invokes only the
     * ChatRoom-type observers of room 5. Observers of other rooms are untouched.
     */
    override suspend fun broadcastChange(chatRoomId: Long, type: ChatBroadcastType?) {
        val chatList = observableChatList.toImmutableList().filterNotNull()
        if (chatList.isEmpty()) return
        chatList.filter {
            it != null && it.roomId == chatRoomId && (type == null || it.broadcastType == type)
        }.forEach {
            it.invoke(Unit)
        }
    }

    /**
     * StateFlow emission does not suspend, and a count equal to the current value is not delivered
     * to collectors again.
     */
    override suspend fun invalidateUnreadCount() {
        val count = chatRepository.unreadCount()
        changeUnreadRoomState.emit(count)
    }

    /**
     * Publishes the stored count of unread rooms in [scope]; later changes come through
     * invalidateUnreadCount.
     */
    private suspend fun observeChangeUnreadRoom(scope: CoroutineScope) {
        invalidateUnreadCount()
    }

    /**
     * Invokes only ParentMessage observers whose parent serverId equals the serverId of some
     * changed item. Example: items with serverIds m1 and m2 invoke the observers whose parent is
     * m1 or m2, and an empty item list invokes nothing.
     */
    override suspend fun broadcastChangeItems(items: List<ChatBaseItem>) {
        val tempList = observableChatList.toImmutableList()
        val notNullList = tempList.filter { it != null }
        if (notNullList.isEmpty()) {
            return
        }
        if (items.isEmpty()) {
            return
        }

        val parentMessageObservers = notNullList.filter {
            // Parent message를 찾다.
            it.broadcastType == ChatBroadcastType.ParentMessage
        }.filter { observer ->
            items.firstOrNull {
                observer.parent?.serverId == it.serverId
            } != null
        }.toList()

        if (parentMessageObservers.isEmpty()) {
            return
        }

        parentMessageObservers.forEach {
            it.invoke(Unit)
        }
    }

    /**
     * Makes two passes over a copy of the list. Channel observers are all invoked as soon as any
     * item is a Channel room, whatever its id, while ChatRoom observers are invoked only when some
     * item has their room id. Example: a single channel room 9 invokes every Channel observer and
     * the ChatRoom observers of room 9.
     */
    internal suspend fun broadcastChatRoom(items: List<ChatRoomEntity>) {
        val tempList = observableChatList.toImmutableList()
        val notNullList = tempList.filter { it != null }
        if (notNullList.isEmpty()) {
            return
        }
        if (items.isEmpty()) {
            return
        }

        val channelRoomList = notNullList.filter {
            it.broadcastType == ChatBroadcastType.Channel
        }.filter {
            items.firstOrNull { chatRoom ->
                chatRoom.roomType == ChatRoomType.Channel
            } != null
        }

        if (channelRoomList.isNotEmpty()) {
            channelRoomList.forEach {
                it.invoke(Unit)
            }
        }

        val eligibleChatRoomObservers = notNullList.filter {
            it.broadcastType == ChatBroadcastType.ChatRoom
        }.filter { observer ->
            items.firstOrNull {
                observer.roomId == it.chatRoomId
            } != null
        }.toList()

        if (eligibleChatRoomObservers.isEmpty()) {
            return
        }

        eligibleChatRoomObservers.forEach {
            it.invoke(Unit)
        }
    }

    /**
     * Suspends until current collectors receive the state, since the flow has no buffer.
     */
    override suspend fun updateChatState(state: ChatState) {
        chatState.emit(state)
    }

    /**
     * Clears pending items from both the message and the comment repositories.
     */
    override suspend fun clearPendingMessages() {
        chatMessageRepository.clearPendingItem()
        chatCommentRepository.clearPendingItem()
    }
}
