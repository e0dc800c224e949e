/*
 * Tests the realtime path. Here the app holds a websocket to the test server, and events pushed on
 * it update the store. joined blocks until ME's socket is open, because every check depends on
 * pushes arriving. Changes are made as LEE over HTTP through call, or over LEE's own socket from
 * leeSocket. eventually retries each assertion because pushes are applied asynchronously.
 * Coverage: message arrival, each event kind, comment browsing, read frames, token refresh and
 * reconnection, and queuing of a frame sent before authentication.
 */
package chat

import com.brivirix.app.chat.InMemoryChatBrowserRepository
import com.brivirix.hd3.domain.model.chat.ChatSocketMessage
import com.brivirix.hd3.domain.model.chat.GetChatQueryParam
import com.brivirix.hd3.domain.model.chat.RealtimeTyping
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class ChatRealtimeTest : ChatTestBase() {
    /**
     * Only this test class overrides the switch; the other chat tests keep the base class's value.
     */
    override val realtime = true
    private var roomId = 0L

    private fun joined() = runBlocking {
        roomId = roomOf(LEE, "Live", listOf(ME))
        chat.getRoom(roomId)
        // The server reports when ME's socket is open, and every test waits for that before
        // posting.
        eventually { assertTrue(server.isSocketOpen(ME)) }
    }

    private fun fromLee(text: String) = (call(LEE, "POST", "messages/$roomId", JSONObject().put("content_id", "c-$text")
        .put("primary_id", "p-Live").put("content", text).put("type", "message")) as JSONObject).getString("message_id")

    /** Lee's own authenticated websocket. */
    private fun leeSocket(): WebSocket {
        // Issues a fresh token for LEE in the app's workspace. The first text frame the server
        // returns is taken as the auth reply. If none arrives within 5 seconds, the test fails.
        val authenticated = CountDownLatch(1)
        val token = nfal.state.issueTokens(LEE, app.workspace.nfalToken!!.workspaceId!!.toInt()).first
        val socket = OkHttpClient().newWebSocket(Request.Builder().url(app.chat.websocketEndpoint + "/api/chat/open/1/$LEE").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) = authenticated.countDown()
            })
        // OkHttp queues a frame sent before the socket opens, so the token can be sent straight
        // after newWebSocket.
        socket.send("JWT:$token")
        assertTrue(authenticated.await(5, TimeUnit.SECONDS))
        return socket
    }

    /** C11: the chat the app started holds an open socket; another member's message arrives on it, is stored and observed. */
    @Test
    fun `C11 a message posted by another member arrives over the socket`() = runBlocking {
        joined()
        // The observer exists before LEE posts, so its replay cache collects exactly the one
        // pushed message.
        val observer = chat.createChatMessageObservable(0, roomId, app.chat.rooms.getChatRoom(roomId)!!)

        val id = fromLee("live news")

        eventually { assertEquals("live news", chat.chatMessageRepository.findChatItemByServerId(id)!!.content) }
        eventually { assertEquals(1, observer.observable.replayCache.size) }
        // A pushed message is recorded in newChats with false; the comment-browsing test expects
        // true for a comment.
        assertEquals(listOf(id to false), app.chat.newChats.newChats)
    }

    /** C11: comments, reactions, member changes, unread state, typing and reads pushed by the server reach the store. */
    @Test
    fun `each kind of realtime event is applied`() = runBlocking<Unit> {
        joined()
        val topic = fromLee("topic")
        // Syncing first means topic is already stored when its comment and reaction are pushed.
        chat.messageApi.syncMessages(roomId, GetChatQueryParam.getDefault())
        val lee = leeSocket()

        // The HTTP changes are pushed by the server, while typing and read are sent on LEE's
        // socket as a prefix followed by a JSON body.
        val comment = (call(LEE, "POST", "comments/$roomId/message/$topic", JSONObject().put("content_id", "k").put("content", "re").put("type", "comment")) as JSONObject)
        call(LEE, "PUT", "reactions/$roomId/message/$topic", JSONObject().put("type", 2).put("data", "+1"))
        call(LEE, "POST", "members/$roomId", JSONObject().put("members", org.json.JSONArray().put(JSONObject().put("email", PARK))))
        lee.send("typing:" + JSONObject().put("chat_room_id", roomId))
        lee.send("read:" + JSONObject().put("chat_room_id", roomId).put("message_id", topic))

        eventually { assertTrue(app.chat.rooms.getChatRoom(roomId)!!.unreadFlags) }
        eventually { assertEquals("re", chat.chatCommentRepository.findChatItemByServerId(comment.getString("comment_id"))!!.content) }
        eventually { assertEquals(listOf(LEE), chat.chatMessageRepository.findChatItemByServerId(topic)!!.reactions.map { it.email }) }
        eventually { assertTrue(app.chat.rooms.members.getValue(roomId).any { it.email == PARK }) }
        eventually { assertEquals(setOf(RealtimeTyping(roomId, LEE)), app.chat.rooms.typing) }
        eventually { assertEquals(topic, app.chat.rooms.getChatRoom(roomId)!!.chatMembersLastReadMessageIds.single { it.email == LEE }.messageId) }
        // Once ME's socket is closed by the server, the store's typing set empties.
        lee.close(1000, null)
        server.closeSockets(ME)
        eventually { assertTrue(app.chat.rooms.typing.isEmpty()) }
    }

    /** C11: a comment arriving while comments are browsed, on a thread the list lacks, is added unless its sender is unknown. */
    @Test
    fun `a comment arriving while comments are browsed is added to the list`() = runBlocking {
        joined()
        // Members are loaded for this room only, so LEE is known to the app and PARK, owner of
        // Other, is not.
        chat.assignMembersOfRoom(app.accounts.getWorkspaceAccount(), roomId)
        val other = roomOf(PARK, "Other", listOf(ME))
        val browsed = chat.browseCommentsRepository as InMemoryChatBrowserRepository
        // With browsing active, pushed comments on threads the list lacks are added to browsed.
        // The lambda posts a parent message, comments on it and returns the comment id.
        chat.activeBrowseChatComments = true
        val comment = { who: String, room: Long, text: String ->
            val parent = (call(who, "POST", "messages/$room", JSONObject().put("content_id", "c-$text").put("primary_id", "p-$room")
                .put("content", "topic").put("type", "message")) as JSONObject).getString("message_id")
            (call(who, "POST", "comments/$room/message/$parent", JSONObject().put("content_id", "k-$text").put("content", text)
                .put("type", "comment")) as JSONObject).getString("comment_id")
        }

        val known = comment(LEE, roomId, "from Lee")
        // The added item's parent is the comment itself, and its displayName is the room name.
        eventually { assertEquals(listOf(known to "from Lee"), browsed.items.map { it.parent.serverId to it.parent.content }) }
        assertEquals("Live", browsed.items.single().displayName)
        val unknown = comment(PARK, other, "from Park, whom the app has not seen")
        // PARK's comment is still recorded in newChats with true, but the browsed list keeps only
        // LEE's.
        eventually { assertTrue(app.chat.newChats.newChats.contains(unknown to true)) }
        assertEquals(listOf(known), browsed.items.map { it.parent.serverId })
    }

    /** C11: a read frame moves the user's read position on the server and clears the room's unread state. */
    @Test
    fun `sendReadMessage clears the unread room`() = runBlocking {
        joined()
        val id = fromLee("unread")
        // syncRoom brings in the unread message so that the count reaches 1 before the read frame.
        chat.syncRoom()
        val unread = chat.observableChangeUnreadRoomState as StateFlow<Int>
        eventually { assertEquals(1, unread.value) }

        // The read frame moves ME's lastMessageId on the server to id, and the count drops back to
        // 0.
        chat.sendReadMessage(roomId, id)

        eventually { assertEquals(id, server.rooms.getValue(roomId).members.getValue(ME).lastMessageId) }
        eventually { assertEquals(0, unread.value) }
    }

    /** C11: a refused token is refreshed and the socket comes back; closing the client ends it for good. */
    @Test
    fun `the socket re-authenticates and reconnects`() = runBlocking {
        joined()
        // Expiring ME's tokens and dropping the socket makes the client refresh its token and
        // reopen, after which messages arrive again.
        val expired = app.workspace.nfalToken!!.pAccessToken
        nfal.state.expireAccessTokens(ME)
        server.closeSockets(ME)

        eventually { assertTrue(server.isSocketOpen(ME)) }
        assertNotEquals(expired, app.workspace.nfalToken!!.pAccessToken)
        val id = fromLee("after reconnect")
        eventually { assertEquals("after reconnect", chat.chatMessageRepository.findChatItemByServerId(id)!!.content) }

        var wasConnected = false
        // The callback receives whether the client was connected. The 500 ms wait then checks that
        // no reconnect follows the close.
        chat.closeChatClient { wasConnected = it }
        eventually { assertTrue(wasConnected && !server.isSocketOpen(ME)) }
        Thread.sleep(500)
        assertFalse(server.isSocketOpen(ME))
    }

    /** C11: after the server closes the socket, a frame sent as the new socket opens waits for the new auth reply. */
    @Test
    fun `a frame sent before the reopened socket is authenticated is queued`() = runBlocking {
        joined()
        // Keeps the client to call sendMessage on. The first read frame proves the socket works
        // before the server drops it.
        val client = chat.createOrGetRealtimeChatClient()
        val first = fromLee("first")
        chat.sendReadMessage(roomId, first)
        eventually { assertEquals(first, server.rooms.getValue(roomId).members.getValue(ME).lastMessageId) }
        val second = fromLee("second")
        val sent = CompletableFuture<Boolean>()
        // The socket logs "onOpen" once it is open and before its token goes out.
        val onOpen = object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                if (tag != "okhttp" || !message.startsWith("onOpen") || sent.isDone) return
                sent.complete(runBlocking { client.sendMessage(ChatSocketMessage.ReadMessage(roomId, second)) })
            }
        }
        Timber.plant(onOpen)
        try {
            server.closeSockets(ME)
            // sendMessage returns false for the early frame, yet the server later applies it, so
            // the frame was held and sent after the auth reply.
            assertFalse(sent.get(5, TimeUnit.SECONDS))
            eventually { assertEquals(second, server.rooms.getValue(roomId).members.getValue(ME).lastMessageId) }
        } finally {
            // Uprooting in finally stops the tree from sending frames during later tests.
            Timber.uproot(onOpen)
        }
    }
}
