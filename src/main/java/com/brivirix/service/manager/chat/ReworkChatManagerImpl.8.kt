package com.brivirix.service.manager.chat

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.browse.BrowseSyncStatus
import com.brivirix.hd3.domain.chat.ChatAppManager
import com.brivirix.hd3.domain.chat.FcmNotificationHandler
import com.brivirix.hd3.domain.chat.FileKind
import com.brivirix.hd3.domain.chat.ReworkChatBroadcaster
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.model.chat.ChatItemFilterType
import com.brivirix.hd3.domain.model.chat.ChatItemPosition
import com.brivirix.hd3.domain.model.chat.ChatItemRange
import com.brivirix.hd3.domain.model.chat.ChatItemSort
import com.brivirix.hd3.domain.model.chat.ChatRemoteFile
import com.brivirix.hd3.domain.model.chat.ChatRemoteRoom
import com.brivirix.hd3.domain.model.chat.ChatRoomWithMembers
import com.brivirix.hd3.domain.model.chat.GetChatQueryParam
import com.brivirix.hd3.domain.model.chat.TransientChatData
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.repository.ChatAppRepository
import com.brivirix.service.api.chat.activity.NFALReworkBrowseMentionsService
import com.brivirix.service.api.chat.comment.NFALReworkBrowseCommentsService
import com.brivirix.service.api.chat.file.NFALReworkBrowseFileService
import com.brivirix.service.api.chat.room.NFALReworkBrowsePublicChannelsService
import com.brivirix.service.api.chat.room.NFALReworkGetRoomListService
import com.brivirix.service.api.chat.search.NFALReworkFindInChatService
import com.lansavik.foundation.model.browse.BrowseQueryParams
import com.lansavik.foundation.model.browse.BrowseResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class ReworkChatManagerImpl(
    val accountRepository: AccountRepository,
    val chatRepository: ChatAppRepository,
    private val chatEndpoint: String,
    private val domainFactory: DomainFactory,
) : ChatAppManager, ReworkChatBroadcaster, FcmNotificationHandler {

    /**
     * Starts as Done, so observers see no sync running until syncRoom is called.
     */
    private val syncRoomState = MutableStateFlow<BrowseSyncStatus>(BrowseSyncStatus.Done)
    suspend fun browsePublicChannels(queryParam: BrowseQueryParams): BrowseResult<ChatRemoteRoom> {
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALReworkBrowsePublicChannelsService(chatEndpoint, domainFactory)
        try {
            val response = service.execute(account, NFALReworkBrowsePublicChannelsService.Param(queryParam))
            // An empty page always has hasNext false, whatever the service said.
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
            // Callers see only what handleNFALException returns, never the raw service exception.
            throw handleNFALException(e)
        }
    }

    suspend fun browseComments(queryParam: BrowseQueryParams): BrowseResult<TransientChatData> {
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALReworkBrowseCommentsService(chatEndpoint, domainFactory)

        try {
            val response = service.execute(account, NFALReworkBrowseCommentsService.Param(queryParam))
            // Non-empty results are passed through unchanged; only empty ones are normalised.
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

    suspend fun findInChat(queryParam: BrowseQueryParams): BrowseResult<TransientChatData> {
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

    suspend fun browseMentions(queryParam: BrowseQueryParams): BrowseResult<TransientChatData> {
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

    suspend fun browseFiles(chatRoomId: Long, fileKind: FileKind, queryParam: BrowseQueryParams): BrowseResult<ChatRemoteFile> {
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

    suspend fun selectChannel(chatRoom: ChatRemoteRoom) {
        val account = accountRepository.getWorkspaceAccount()
        // Fire-and-forget, so this returns before the room is stored. A null emailAddress fails
        // inside the launched coroutine, not in the caller.
        CoroutineScope(dispatcher).launch {
            val localChatRoom = chatRepository.getChatRoom(chatRoom.chatRoomId)
            // Insert when the room is not stored locally, otherwise update it, so selecting a
            // channel twice does not duplicate it.
            if (localChatRoom == null) {
                chatRepository.insertRoom(account.id, account.emailAddress!!, chatRoom)
            } else {
                chatRepository.updateChatRoom(account.id, account.emailAddress!!, chatRoom)
            }
        }
    }

    suspend fun syncRoom() = withContext(syncDispatcher) {
        val account = accountRepository.getWorkspaceAccount()
        // This read runs outside the try, so if it fails the exception goes to the caller and
        // syncRoomState is left as it was.
        val latestChatRoom =  chatRepository.latestChatRoomInfo(account.id)
        try {
            syncRoomState.emit(BrowseSyncStatus.Loading)
            // With no local room this is a full first sync, in ascending creation order, 40 per
            // page. Otherwise it starts from the newest known room's id and update time and
            // filters by update time, 20 per page.
            val result = if (latestChatRoom == null) {
                val queryParams = GetChatQueryParam(
                    range = null,
                    filterType = ChatItemFilterType.RoomCreatedAt,
                    limit = 40,
                    sort = ChatItemSort.Asc
                )
                syncRoomInternal(account, queryParams, true)
            } else {
                val position = ChatItemPosition(latestChatRoom.latestChatRoomId.toString(), latestChatRoom.latestChatRoomUpdatedAt)
                val range = ChatItemRange(position, isForward = false)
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
                // the fetch finished, not the save, and errors from syncRoomRooms never reach this
                // catch.
                CoroutineScope(dispatcher).launch {
                    syncRoomRooms(result, this@ReworkChatManagerImpl, account, initSync)
                }
            }
            syncRoomState.emit(BrowseSyncStatus.Done)
        } catch (e: Exception) {
            LogTimber.wtf(e)
            syncRoomState.emit(BrowseSyncStatus.Error)
        }
    }

    private fun syncRoomInternal(account: AccountEntity, params: GetChatQueryParam, initSync: Boolean): List<ChatRoomWithMembers> {
        val service = NFALReworkGetRoomListService(chatEndpoint, domainFactory)
        var skip = 0
        var loopCount = 0

        try {
            val rooms = ArrayList<ChatRoomWithMembers>()
            // Paging works on a copy, so params stays as given and the watchdog log shows the
            // original range.
            var next = params.copy()
            // Pages through the room list until the server returns no more rooms; the watchdog bounds the loop.
            while (true) {
                LogTimber.v(">>>> room [start] skip:%d", next.skip)
                val response = service.execute(
                    account = account,
                    param = NFALReworkGetRoomListService.Param(next, initialSync = initSync)
                )
                // An empty page is the only normal end of paging.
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
                // Checked after the page's rooms are added, so those rooms are kept. loopCount is
                // the number of earlier pages, so the loop stops after at most 1002 requests even
                // if the server never returns an empty page.
                if (loopCount > 1000) {
                    LogTimber.tag("rework-chat").w("WatchDog!!! - Looping [%s]", params.range)
                    break
                }
                loopCount++
                skip += response.size
                next = next.copy(skip = skip)
            }
            // Rooms can appear on more than one page if the list shifts between requests.
            // distinctBy keeps the first copy of each chatRoomId.
            return rooms.distinctBy { it.chatRoom.chatRoomId }
        } catch (e: Exception) {
            throw e
        }
    }

    override fun clearData() {
        soriAppManager.clearData()
        clearChatData()
    }
}
