package com.brivirix.service.manager.chat

import android.content.Context
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.browse.BrowseSyncStatus
import com.brivirix.hd3.domain.chat.ChatAppManager
import com.brivirix.hd3.domain.chat.ChatBrowserRepository
import com.brivirix.hd3.domain.chat.ChatNotificationFactory
import com.brivirix.hd3.domain.chat.ChatRepoFactory
import com.brivirix.hd3.domain.chat.FcmNotificationHandler
import com.brivirix.hd3.domain.chat.RealtimeChatClient
import com.brivirix.hd3.domain.chat.ReworkChatBroadcaster
import com.brivirix.hd3.domain.chat.SoriAppManager
import com.brivirix.hd3.domain.entity.ChatCommentEntity
import com.brivirix.hd3.domain.entity.ChatMessageEntity
import com.brivirix.hd3.domain.interactor.interactors.ObservableChatSystemEvent
import com.brivirix.hd3.domain.interactor.interactors.ObservableReworkChat
import com.brivirix.hd3.domain.manager.ActivityStateManager
import com.brivirix.hd3.domain.manager.AppChangeNotifier
import com.brivirix.hd3.domain.manager.AppNotificationManager
import com.brivirix.hd3.domain.manager.BitmapManager
import com.brivirix.hd3.domain.manager.FileManager
import com.brivirix.hd3.domain.model.AppType
import com.brivirix.hd3.domain.model.chat.ChatApp
import com.brivirix.hd3.domain.model.chat.ChatState
import com.brivirix.hd3.domain.preference.ChatPreference
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.repository.CalendarRepository
import com.brivirix.hd3.domain.repository.ChatAppRepository
import com.brivirix.hd3.domain.repository.ChatFileRepository
import com.brivirix.hd3.domain.repository.ChatItemRepository
import com.brivirix.hd3.domain.repository.ChatMemberRepository
import com.brivirix.hd3.domain.repository.MediaScratchFileRepository
import com.brivirix.hd3.domain.repository.PreferenceRepository
import com.brivirix.service.manager.chat.api.ChatCommentApiImpl
import com.brivirix.service.manager.chat.api.ChatMessageApiImpl
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Chat manager for ChatApp.ReworkApp. It keeps chat, sync and unread-room state flows, tracks the
 * active rooms and comment threads, and builds the APIs and repositories lazily.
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
     * The wrapper locks single calls only. Iterating it still needs a synchronized block on the
     * list.
     */
    internal val observableChatList = Collections.synchronizedList(mutableListOf<ObservableReworkChat>())
    /**
     * Read at construction, so domainFactory must already supply these managers;
     * calendarRepository waits for first use.
     */
    private val fileManager: FileManager = domainFactory.fileManager
    private val bitmapManager: BitmapManager = domainFactory.bitmapManager
    /**
     * No replay and no buffer: emit suspends until every current collector has taken the value, a
     * state emitted with no collector is lost, and late collectors never see earlier states.
     */
    internal val chatState = MutableSharedFlow<ChatState>()
    /**
     * Collectors always get the latest status first, starting from Init.
     */
    private val syncRoomState = MutableStateFlow<BrowseSyncStatus>(BrowseSyncStatus.Init)
    /**
     * Starts at -1, so collectors get that value until the observer publishes one. Equal
     * consecutive values are conflated.
     */
    private val changeUnreadRoomState = MutableStateFlow(-1)
    private val calendarRepository: CalendarRepository by lazy { domainFactory.calendarRepository }
    override val observableChatState: Flow<ChatState> by lazy { chatState.asSharedFlow() }
    override val observableSyncRoomState: Flow<BrowseSyncStatus> by lazy { syncRoomState.asStateFlow() }

    // Starts watching unread room changes the first time the flow is requested
    override val observableChangeUnreadRoomState: Flow<Int> by lazy {
        // The lazy initializer runs once, so only one observer is launched, on the single
        // "db-thread" dispatcher. The flow is returned before that coroutine does any work, so
        // early collectors can still see the initial -1.
        CoroutineScope(dispatcher).launch {
            observeChangeUnreadRoom(this)
        }
        changeUnreadRoomState.asStateFlow()
    }
    override val isSupport: Boolean
        get() = true
    override val observableSystemEvent: ObservableChatSystemEvent by lazy { ObservableChatSystemEvent() }

    override var activeChatRoomIds: ConcurrentHashMap<AppType, Long> = ConcurrentHashMap()
    /**
     * The LinkedHashSet keeps insertion order, and adding an equal pair again leaves the set
     * unchanged.
     */
    override var activeChatCommentParentIds: MutableSet<Pair<Long, String>> =
        Collections.synchronizedSet(LinkedHashSet())

    private var _activeBrowseChatComment = AtomicBoolean(false)
    private var _activeBrowseChatMentions = AtomicBoolean(false)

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
     * One thread, so coroutines dispatched here run one at a time. The message and comment APIs
     * share it, so their work never runs in parallel.
     */
    internal val dispatcher: CoroutineDispatcher by lazy { newFixedThreadPoolContext(1, "db-thread") }
    /**
     * Runs at most one sync task at a time, using IO threads rather than a dedicated thread.
     */
    internal val syncDispatcher: CoroutineDispatcher by lazy { Dispatchers.IO.limitedParallelism(1) }

    private var realtimeChatClient: RealtimeChatClient? = null

    /**
     * Reading this also creates chatMessageRepository through the factory if nothing has yet. This
     * manager is passed in as the broadcaster.
     */
    override val messageApi: ChatMessageApiImpl by lazy {
        ChatMessageApiImpl(
            accountRepository = accountRepository,
            chatRepository = chatRepository,
            messageRepository = chatMessageRepository,
            apiEndpoint = chatEndpoint,
            chatBroadcaster = this,
            dispatcher = dispatcher,
            domainFactory = domainFactory
        )
    }
    override val commentApi: ChatCommentApiImpl by lazy {
        ChatCommentApiImpl(
            accountRepository = accountRepository,
            chatRepository = chatRepository,
            messageRepository = chatMessageRepository,
            commentRepository = chatCommentRepository,
            apiEndpoint = chatEndpoint,
            chatBroadcaster = this,
            dispatcher = dispatcher,
            domainFactory = domainFactory
        )
    }
    override val chatMessageRepository: ChatItemRepository<ChatMessageEntity> by lazy {
        chatRepoFactory.createChatMessageRepository()
    }
    override val chatCommentRepository: ChatItemRepository<ChatCommentEntity> by lazy {
        chatRepoFactory.createChatCommentRepository()
    }
    /**
     * Each browser repository gets this manager and is built on first access.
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

    override val preference: ChatPreference by lazy { ChatPreference.create(context) }

}
