/*
 * Fetches chat messages or comments page by page through ChatSyncAdapter and saves two cursors in
 * the parent's metadata: the item range and the latest-update range. syncItems first tries the
 * incremental sync by update time, when the call is not a load-more and an update range exists. If
 * that sync returns true, nothing more is fetched; otherwise it runs the paged fetch. Each page is
 * handled on the injected dispatcher: the cursors are advanced, metadata is built, and items are
 * saved through the adapter and broadcast only when the save reports a change. Cancellation is
 * rethrown, IllegalStateException is logged and swallowed, and other exceptions go through
 * handleNFALException.
 */
package com.brivirix.service.manager.chat.sync

import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.entity.toLog
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.exception.NFALResponseCode
import com.brivirix.hd3.domain.model.chat.ChatItemFilterType
import com.brivirix.hd3.domain.model.chat.ChatItemParentType
import com.brivirix.hd3.domain.model.chat.ChatItemRange
import com.brivirix.hd3.domain.model.chat.ChatItemSort
import com.brivirix.hd3.domain.model.chat.ChatParentMetaData
import com.brivirix.hd3.domain.model.chat.ChatSyncKind
import com.brivirix.hd3.domain.model.chat.GetChatQueryParam
import com.brivirix.service.manager.chat.handleNFALException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * T is whatever item type the adapter returns; the class keeps no state between calls, since every
 * cursor is a local of the running sync.
 */
class ChatSyncItems<T>(
    private val adapter: ChatSyncAdapter<T>,
    private val dispatcher: CoroutineDispatcher
) {
    data class Param(
        val kind: ChatSyncKind,
        val chatRoomId: Long,
        val parentId: String?,
        val parentType: ChatItemParentType?
    ) {
        /**
         * A comment sync needs both parentId and parentType; assert only checks this when JVM
         * assertions are enabled, so the factory functions below are what guarantee it.
         */
        init {
            if (kind == ChatSyncKind.Comment) {
                assert(parentId != null)
                assert(parentType != null)
            }
        }

        /**
         * Message params carry no parent, so only the room id is printed in the log lines.
         */
        override fun toString(): String {
            if (kind == ChatSyncKind.Message) {
                return "chatRoomId:$chatRoomId"
            }

            return "chatRoomId: $chatRoomId, parentId: $parentId, parentType:$parentType"
        }

        companion object {
            fun createMessageParam(chatRoomId: Long): Param {
                return Param(ChatSyncKind.Message, chatRoomId, null, null)
            }

            fun createCommentParam(
                chatRoomId: Long,
                parentId: String,
                parentType: ChatItemParentType
            ): Param {
                return Param(ChatSyncKind.Comment, chatRoomId, parentId, parentType)
            }
        }
    }

    suspend fun syncItems(
        account: AccountEntity,
        params: Param,
        queryParam: GetChatQueryParam
    ) {
        // check for changed
        if (!queryParam.loadMore && adapter.hasLatestUpdateRange(params)) {
            // This call sits outside the try below, so a missing parent throws
            // IllegalStateException straight to the caller. It returns false only when the parent
            // has no metadata or no latestUpdateRange, and then the paged fetch runs.
            val hasLatestSync = syncChangedItems(account, params)
            if (hasLatestSync) {
                return
            }
        }

        var loopCount = 0
        var hasMoreRequest: Boolean
        var itemCount = 0
        // lateinit lets the catch blocks and the final log line refer to values assigned inside
        // the try.
        lateinit var parent: ChatParent
        lateinit var range: ChatItemRange
        lateinit var updatedRange: ChatItemRange
        lateinit var requestParam: GetChatQueryParam
        lateinit var items: List<T>

        try {
            parent = adapter.getChatParent(params)
                ?: throw IllegalStateException("ChatParent has not exists")
            val meta = parent.metaData
            // With no metadata, both cursors start from the default range.
            range = meta?.range ?: ChatItemRange.createDefault()
            // The item range starts from meta.range, the update range from meta.latestUpdateRange.
            updatedRange = meta?.latestUpdateRange ?: ChatItemRange.createDefault()
            Timber.tag("rework-chat").i("sync ${params.kind.value} started. [params:$params]")
            // A copy lets the loop move the cursor without touching the caller's query.
            requestParam = queryParam.copy()
            hasMoreRequest = true
            // A second pass happens only for a non-load-more query with a non-blank filter whose
            // last page was non-empty; every other query makes exactly one request.
            while (hasMoreRequest) {
                items = adapter.syncItem(account, params, requestParam)
                itemCount += items.size
                withContext(dispatcher) {
                    // The new start comes from the page's edge item. With Asc that is items[0];
                    // with Desc and 3 items it is items[2]. An empty page keeps the start but sets
                    // hasPrevious to false.
                    range = if (items.isNotEmpty()) {
                        val item = when (queryParam.sort) {
                            ChatItemSort.Asc -> items[0]
                            ChatItemSort.Desc -> items[items.size - 1]
                        }
                        range.copy(
                            start = adapter.createItemPosition(item),
                            hasPrevious = range.hasPrevious
                        )
                    } else {
                        range.copy(
                            start = range.start,
                            hasPrevious = false
                        )
                    }
                    // The update cursor is derived from the whole page rather than from one edge
                    // item.
                    updatedRange = if (items.isNotEmpty()) {
                        updatedRange.copy(
                            start = adapter.createLatestUpdateTimePosition(items),
                            hasPrevious = updatedRange.hasPrevious
                        )
                    } else {
                        updatedRange.copy(start = updatedRange.start, hasPrevious = false)
                    }

                    // Copying the existing metadata keeps its other fields; new metadata is built
                    // only when the parent had none.
                    val metadata = meta?.copy(range = range, latestUpdateRange = updatedRange)
                        ?: ChatParentMetaData(range = range, latestUpdateRange = updatedRange)

                    Timber.tag("rework-chat").i(">>>>> sync ${params.kind.value} syncing. [params:$params, meta:$metadata, loopCount:$loopCount, itemCount:${items.size}]")
                    // The advanced range is passed as the first argument, so the next request
                    // continues from the new start.
                    requestParam = requestParam.copy(range)

                    // Saving runs inside the dispatcher block before the stop check, so every page
                    // is saved, the empty last page included.
                    val isChanged = adapter.saveChatItems(account, parent, params, metadata, items)
                    if (isChanged) {
                        adapter.broadcastChangeItems(params, items)
                    }
                }
                // The stop test uses the original queryParam, so loadMore and filter stay fixed
                // for the whole loop.
                if (queryParam.loadMore || items.isEmpty() || queryParam.filter.isNullOrBlank()) {
                    hasMoreRequest = false
                } else {
                    loopCount++
                }
            }
            Timber.tag("rework-chat").i("sync ${params.kind.value} has finished. [params:$params, range:${range.start}, hasPrevious:${range.hasPrevious}, loopCount:$loopCount, itemCount:$itemCount]")

        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            Timber.wtf(e)
        } catch (e: Exception) {
            // When the room is not found, the adapter is told about the parent and the exception
            // is rethrown unchanged, skipping handleNFALException.
            if (e is NFALException && e.responseCode == NFALResponseCode.ChatRoomNotFound) {
                adapter.errorChatRoomNotFound(parent)
                Timber.wtf(e)
                throw e
            }
            throw e.handleNFALException()
        }
    }

    /**
     * Loads the parent first; a missing parent throws IllegalStateException, which this overload
     * does not catch.
     */
    suspend fun syncChangedItems(
        account: AccountEntity,
        params: Param
    ): Boolean {
        val parent = adapter.getChatParent(params)
            ?: throw IllegalStateException("ChatParen has not exists")
        return syncChangedItems(account, parent, params)
    }

    /**
     * Returns false without any request when metadata or latestUpdateRange is missing. In every
     * other case it returns true, even after an IllegalStateException has been logged.
     */
    suspend fun syncChangedItems(
        account: AccountEntity,
        chatParent: ChatParent,
        params: Param
    ): Boolean {
        val meta = chatParent.metaData ?: run {
            Timber.tag("rework-chat").i("sync ${params.kind.value} [changed] can't start. [metaData = null, parent=${chatParent.toLog()}]")
            return false
        }
        var hasMoreRequest: Boolean
        var updatedRange = meta.latestUpdateRange ?: run {
            Timber.tag("rework-chat").i("sync ${params.kind.value} [changed] can't start. [latestUpdateRange = null, parent=${chatParent.toLog()}]")
            return false
        }
        var loopCount = 0
        var itemCount = 0
        lateinit var requestParam: GetChatQueryParam
        lateinit var items: List<T>
        var isLatest = false
        try {
            Timber.tag("rework-chat").i("sync ${params.kind.value} [changed] started. [parent:${chatParent.toLog()}, latestUpdateRange:$updatedRange]")
            // The change query always reads by updated time, ascending, 150 per page, starting
            // from the stored update cursor.
            requestParam = GetChatQueryParam(
                range = updatedRange,
                filterType = ChatItemFilterType.UpdatedTime,
                limit = 150,
                sort = ChatItemSort.Asc,
                loadMore = false
            )
            hasMoreRequest = true
            while (hasMoreRequest) {
                items = adapter.syncItem(account, params, requestParam)
                itemCount += items.size

                withContext(dispatcher) {
                    updatedRange = if (items.isNotEmpty()) {
                        updatedRange.copy(
                            start = adapter.createLatestUpdateTimePosition(items),
                            hasPrevious = updatedRange.hasPrevious
                        )
                    } else {
                        // An empty page keeps the cursor start and marks that there is nothing
                        // before it.
                        updatedRange.copy(start = updatedRange.start, hasPrevious = false)
                    }

                    var metadata = meta.copy(
                        range = meta.range,
                        latestUpdateRange = updatedRange
                    )

                    // For a non-empty page, the saved latestUpdateRange gets the same new start
                    // but hasPrevious is forced to false.
                    if (items.isNotEmpty()) {
                        metadata =
                            metadata.copy(
                                range = metadata.range,
                                latestUpdateRange = ChatItemRange(
                                    adapter.createLatestUpdateTimePosition(items),
                                    false
                                )
                            )
                    }

                    // The page is the latest when the cursor did not move. For example, if a
                    // request starting at position P returns items whose latest update is still P,
                    // the loop ends after saving them.
                    isLatest = updatedRange.start == requestParam.range?.start

                    Timber.tag("rework-chat").i(">>>>> sync ${params.kind.value} [changed] syncing. [param:${chatParent.toLog()}, meta:$metadata, loopCount:$loopCount, itemCount:${items.size}]")
                    // The next page starts from the advanced update cursor.
                    requestParam = requestParam.copy(updatedRange)

                    val isChanged =
                        adapter.saveChangeChatItems(account, chatParent, params, metadata, items)
                    if (isChanged) {
                        adapter.broadcastChangeItems(params, items)
                    }

                }
                // The loop ends on an empty page or when the cursor has stopped moving, which
                // prevents re-reading the same page forever.
                if (items.isEmpty() || isLatest) {
                    hasMoreRequest = false
                } else {
                    loopCount++
                }
            }
            Timber.tag("rework-chat").i("sync ${params.kind.value} [changed] has finished. [param:${chatParent.toLog()}, latestUpdateRange:${updatedRange.start}, loopCount:$loopCount, itemCount:$itemCount]")
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            Timber.wtf(e)
        } catch (e: Exception) {
            throw e.handleNFALException()
        }
        // True tells syncItems that the incremental sync ran, so it can skip the full paged fetch.
        return true
    }
}
