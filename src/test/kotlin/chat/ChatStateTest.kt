/*
 * Tests when a chat push is shown, how clearing empties the chat data and caches, and which
 * observers a change broadcast wakes. Pushes go through the handler that findNotificationHandler
 * picks from the payload, and what was shown is read back from app.chat.notifications.shown.
 * Whether a push is hidden depends on state set on the manager (the active room per app type, the
 * open comment parents, the browse-comments flag), together with whether the room has an observer
 * and whether the activity is in the foreground.
 */
package chat

import com.brivirix.hd3.domain.chat.ReworkChatBroadcaster
import com.brivirix.hd3.domain.entity.ChatMessageEntity
import com.brivirix.hd3.domain.interactor.interactors.ChatBroadcastType
import com.brivirix.hd3.domain.model.AppType
import com.brivirix.hd3.domain.model.chat.ChatItemType
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatStateTest : ChatTestBase() {
    /**
     * Posts a message as LEE; nanoTime gives each post its own content_id.
     */
    private fun post(roomId: Long, primaryId: String) = call(LEE, "POST", "messages/$roomId",
        JSONObject().put("content_id", "c" + System.nanoTime()).put("primary_id", primaryId).put("content", "hello").put("type", "message"))

    /** C12: a chat push is routed to this manager and shown unless its room or thread is open. */
    @Test
    fun `C12 chat pushes are shown unless their room or thread is on screen`() = runBlocking {
        val roomId = roomOf(LEE, "Alerts", listOf(ME))
        chat.getRoom(roomId)
        val room = app.chat.rooms.getChatRoom(roomId)!!
        val message = mapOf("chat_room_id" to "$roomId", "workspace_id" to "1", "object_type" to "message")
        val comment = message + mapOf("object_type" to "comment", "comment_id" to "c1", "parent_object_id" to "m1")

        // A payload with chat_room_id is routed to the chat manager itself, one with room_id to
        // the Sori manager, and one with neither to no handler.
        val handler = chat.findNotificationHandler(message)!!
        assertSame(chat, handler)
        assertSame(chat.soriAppManager, chat.findNotificationHandler(mapOf("room_id" to "sori")))
        assertNull(chat.findNotificationHandler(mapOf("email" to ME)))

        // Trace: "hello" is shown because no room is open; "again" is hidden once the room has an
        // observer and is active; the first "reply" is hidden while its parent m1 is open in this
        // room; the second is shown after the open parents are cleared. So only the first message
        // and the last comment are shown.
        handler.notificationChat(app.context, "Lee", "hello", 0, message)
        val observer = chat.createChatMessageObservable(room.accountKey, roomId, room)
        chat.activeChatRoomIds[AppType.Chat] = roomId
        handler.notificationChat(app.context, "Lee", "again", 0, message)
        chat.activeChatCommentParentIds += roomId to "m1"
        handler.notificationChat(app.context, "Lee", "reply", 0, comment)
        chat.activeChatCommentParentIds.clear()
        handler.notificationChat(app.context, "Lee", "reply", 0, comment)
        assertEquals(listOf(message, comment), app.chat.notifications.shown)

        // Removing the observer and clearing the room's notifications empties the shown list.
        chat.removeObservable(observer)
        chat.clearNotification(room)
        assertTrue(app.chat.notifications.shown.isEmpty())
    }

    /** C12: a message counts as on screen only while its room is both observed and active. */
    @Test
    fun `isForegroundRoom needs an observer and the active room, or the browsed comments`() {
        val message = mapOf("chat_room_id" to "5", "workspace_id" to "1", "object_type" to "message")
        val comment = message + mapOf("object_type" to "comment", "parent_object_id" to "m9")
        val handler = chat.findNotificationHandler(message)!!
        // No observer is registered for room 5 in this test.
        app.chat.activity.foreground = true
        chat.activeChatRoomIds[AppType.Chat] = 5
        // Shown: room 5 is active but not observed, so it does not count as on screen.
        handler.notificationChat(app.context, null, null, null, message)
        // While comments are browsed and the activity is in the foreground the comment is hidden;
        // once the activity is in the background the same comment is shown.
        chat.activeBrowseChatComments = true
        handler.notificationChat(app.context, null, null, null, comment)
        app.chat.activity.foreground = false
        handler.notificationChat(app.context, null, null, null, comment)
        assertEquals(listOf(message, comment), app.chat.notifications.shown)
    }

    /** C13: clearMemoryCache drops Sori's caches; clearData empties the app's chat data; the unread count drops to 0. */
    @Test
    fun `C13 clearData clears the chat and the unread count`() = runBlocking {
        val roomId = roomOf(LEE, "Old", listOf(ME))
        post(roomId, "p-Old")
        chat.syncRoom()
        // The unread room count as a StateFlow, so its current value can be read directly.
        val unread = chat.observableChangeUnreadRoomState as StateFlow<Int>
        eventually { assertEquals(1, unread.value) }
        val file = app.files.createChatFile(roomId, "key").apply { createNewFile() }
        // Sori's server reports three unread items for r1; the manager reads them into its cache,
        // and clearMemoryCache drops the cached count to 0.
        nfal.state.soriUnread[ME] = ConcurrentHashMap(mapOf("r1" to 3))
        assertEquals(3, chat.soriAppManager.getNotifications(app.accounts.getWorkspaceAccount(), "r1"))
        chat.clearMemoryCache()
        assertEquals(0, chat.soriAppManager.notificationCountInCache("r1"))

        // clearData empties the stored rooms, deletes the chat file, trims the WebView cache and
        // clears Glide's cache once each, and the unread count follows to 0.
        chat.clearData()

        eventually { assertEquals(0, unread.value) }
        assertTrue(app.chat.rooms.rooms.isEmpty())
        assertFalse(file.exists())
        assertEquals(1, app.environment.webViewCacheTrims)
        assertEquals(1, app.bitmaps.glideCacheClears)
    }

    /** C13: a change wakes the room's observers of its kind only, or all of the room's without one. */
    @Test
    fun `broadcasts wake the observers they concern`() = runBlocking {
        val roomId = roomOf(LEE, "Watched", listOf(ME))
        chat.getRoom(roomId)
        val room = app.chat.rooms.getChatRoom(roomId)!!
        // The parent message m1 in the room; otherThread observes m2 instead.
        val parent = ChatMessageEntity(1, roomId, "m1", room.accountKey, "", "", LEE, 0, ChatItemType.Message)
        val messages = chat.createChatMessageObservable(room.accountKey, roomId, room)
        val members = chat.createChatMembersObservable(room.accountKey, roomId)
        val elsewhere = chat.createChatMessageObservable(room.accountKey, roomId + 1, room)
        val thread = chat.createChatParentMessageObservable(room.accountKey, roomId, parent)
        val otherThread = chat.createChatParentMessageObservable(room.accountKey, roomId, parent.copy(messageId = "m2"))
        val broadcaster = chat as ReworkChatBroadcaster

        broadcaster.broadcastChange(roomId, ChatBroadcastType.Message)
        // The replayCache size shows whether an observer got an emission: a Message change wakes
        // the room's message observer only, not the members observer or the one on another room.
        assertEquals(listOf(1, 0, 0), listOf(messages, members, elsewhere).map { it.observable.replayCache.size })
        broadcaster.broadcastChangeItems(listOf(parent))
        // A changed item wakes only the thread whose parent it is.
        assertEquals(listOf(1, 0), listOf(thread, otherThread).map { it.observable.replayCache.size })
        broadcaster.broadcastChange(roomId, null)
        // A change with no type wakes the room's other observers too, here the members and the m2
        // thread.
        assertEquals(listOf(1, 1), listOf(members, otherThread).map { it.observable.replayCache.size })
    }
}
