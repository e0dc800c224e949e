/*
 * Finds a chat item by server id, first in the local repository, and otherwise by checking that
 * the server has it and that it is not deleted. In that second case it pages older items in with
 * syncLoadMore until a repository lookup finds the item. The returned pair tags the entity Local
 * or Remote, depending on which path found it. Null covers five cases: the item is not found, it
 * is deleted, there is no earlier page or the page is null, the page limit is reached, or a
 * non-cancellation error occurs.
 */
package com.brivirix.service.manager.chat.api

import com.brivirix.hd3.domain.chat.ChatBaseApi
import com.brivirix.hd3.domain.entity.ChatItemEntity
import com.brivirix.hd3.domain.entity.ChatParent
import com.brivirix.hd3.domain.model.chat.ChatItemFlags
import com.brivirix.hd3.domain.model.chat.ChatItemSource
import com.brivirix.hd3.domain.repository.ChatItemRepository
import java.util.concurrent.CancellationException
import timber.log.Timber

/**
 * The search loop assumes that syncLoadMore stores the loaded items where this repository can look
 * them up by server id.
 */
class ChatItemSearcher<T : ChatItemEntity>(
    val repository: ChatItemRepository<T>,
    val itemApi: ChatBaseApi
) {

    suspend fun searchByServerId(
        chatParent: ChatParent,
        serverId: String,
    ): Pair<T, ChatItemSource>? {
        val chatRoomId = chatParent.chatRoomId
        val localItem = repository.findChatItemByServerId(serverId)
        if (localItem != null) {
            return Pair(localItem, ChatItemSource.Local)
        }

        // 서버에 존재하지 않는다면
        val remoteItem = itemApi.existItem(chatRoomId, chatParent.serverId, serverId)
        if (remoteItem == null) {
            Timber.e("[comment] search failed (NotFound) - chatRoomId:%d, serverId:%s", chatRoomId, serverId)
            return null
        }

        if (remoteItem.status == ChatItemFlags.Delete) {
            Timber.e("[comment] search failed (Deleted) - chatRoomId:%d, serverId:%s", chatRoomId, serverId)
            return null
        }

        // Each pass loads one page before the limit check runs, so there are at most 52
        // syncLoadMore calls: the 52nd call sees a count of 51 and stops.
        var watchDogCount = 0

        while (true) { // = endless loop
            try {
                val data = itemApi.syncLoadMore(chatParent) ?: return null
                // 이 부분은 Sync 이후에 반영
                val searchItem = repository.findChatItemByServerId(serverId)
                if (searchItem != null) {
                    return Pair(searchItem, ChatItemSource.Remote)
                }

                if (!data.range.hasPrevious) {
                    Timber.e("[comment] search failed (!hasPrevious) - chatRoomId:%d, serverId:%s", chatRoomId, serverId)
                    // previous 데이터가 없다면 루프를 빠져나가야 함.
                    return null
                }

                if (watchDogCount > 50) {
                    Timber.e("[comment] search failed (watchDogCount) - chatRoomId:%d, serverId:%s", chatRoomId, serverId)
                    return null
                }

                watchDogCount++
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.wtf(e)
                return null
            }
        }
    }
}
