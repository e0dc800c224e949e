/*
 * Tests messageApi in one room: sending, editing and deleting the user's message; failure and
 * resend; paged and changed sync; fetching, searching and reacting; mapping of reply responses;
 * and dropping a room the server deleted. joined must run first because roomId drives the room and
 * identity getters. Those getters re-read the stored row on every access, so they see updates made
 * by the calls under test. fromLee posts straight to the server as LEE, so those messages reach
 * the app only through a sync or fetch call.
 */
package chat

import com.brivirix.hd3.domain.entity.ChatRoomEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.exception.NFALResponseCode
import com.brivirix.hd3.domain.model.chat.ChatItemFlags
import com.brivirix.hd3.domain.model.chat.ChatItemSource
import com.brivirix.hd3.domain.model.chat.ChatMessageInThread
import com.brivirix.hd3.domain.model.chat.ChatReactionInput
import com.brivirix.hd3.domain.model.chat.ChatReactionType
import com.brivirix.hd3.domain.model.chat.ChatReply
import com.brivirix.hd3.domain.model.chat.ChatResult
import com.brivirix.hd3.domain.model.chat.ChatRoomIdentity
import com.brivirix.hd3.domain.model.chat.GetChatQueryParam
import com.brivirix.hd3.domain.model.chat.MessageWithMentions
import com.brivirix.service.model.ReworkChatCommentReplyResponse
import com.brivirix.service.model.ReworkChatMessageReplyResponse
import com.brivirix.service.model.ReworkChatReplyAttachmentResponse
import com.brivirix.service.remap.toChatReply
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatMessageTest : ChatTestBase() {
    private var roomId = 0L
    /**
     * The !! throws once the room row is gone, so it is not read after a room is dropped.
     */
    private val room: ChatRoomEntity get() = app.chat.rooms.getChatRoom(roomId)!!
    /**
     * Built anew on each access from the workspace account and the current room row.
     */
    private val identity get() = ChatRoomIdentity(app.accounts.getWorkspaceAccount(), room, -1)

    private fun joined(): Long = runBlocking {
        roomId = roomOf(LEE, "Talk", listOf(ME))
        chat.getRoom(roomId)
        roomId
    }

    /** Lee's message in the room; its server id. */
    private fun fromLee(text: String): String = (call(LEE, "POST", "messages/$roomId", JSONObject().put("content_id", "c-$text")
        .put("primary_id", "p-Talk").put("content", text).put("type", "message")) as JSONObject).getString("message_id")

    /**
     * Gives null for a message that no sync or fetch has stored yet.
     */
    private fun stored(serverId: String) = chat.chatMessageRepository.findChatItemByServerId(serverId)

    /** C6: a message is written as a pending row, sent, replaced by the server's copy, edited and deleted. */
    @Test
    fun `C6 the user's message is sent, edited and deleted`() = runBlocking {
        joined()

        // On the server, content holds the text HTML-escaped and wrapped in a paragraph, while
        // text keeps the raw string.
        assertEquals(ChatResult.Success, chat.messageApi.sendMessage(identity, "p-Talk", MessageWithMentions("Hello <all>", null), emptyList(), null))

        val sent = server.rooms.getValue(roomId).messages.last()
        assertEquals(listOf(ME, "<p>Hello &lt;all&gt;</p>", "Hello <all>"), listOf("sender", "content", "text").map { sent.getString(it) })
        // The stored row is the server's copy, keeps the content_id the app sent, leaves no unsent
        // rows, and becomes the room's last read message.
        val message = stored(sent.getString("message_id"))!!
        assertEquals(sent.getString("content_id"), message.contentId)
        assertTrue(app.chat.messages.unsent.isEmpty())
        assertEquals(message.messageId, room.lastReadMessageId)

        // Edit and delete return nullable results, so !! also asserts a result came back. The
        // server updates its message in place, so sent shows the new content.
        assertTrue(chat.messageApi.editMessage(identity, "p-Talk", ChatMessageInThread(message.rawId), MessageWithMentions("Bye", null), emptyList(), null)!!)
        assertEquals("<p>Bye</p>", sent.getString("content"))
        assertEquals("<p>Bye</p>", stored(message.messageId)!!.content)

        // Deletion keeps the server message with status 0 and flags the local row Delete instead
        // of removing it.
        assertTrue(chat.messageApi.deleteChatItem(message.rawId)!!)
        assertEquals(0, sent.getInt("status"))
        assertEquals(ChatItemFlags.Delete, app.chat.messages.flags[message.rawId])
    }

    /** C6: a message that cannot be sent stays as a failed row, and resending it sends it with its client id. */
    @Test
    fun `a failed message is marked failed and can be resent`() = runBlocking {
        joined()
        // fail() throws an AssertionError that this catch does not take, so a send that succeeds
        // fails the test.
        app.network.networkConnected = false
        try {
            chat.messageApi.sendMessage(identity, "p-Talk", MessageWithMentions("later", null), emptyList(), null)
            fail()
        } catch (e: NFALException) {
            assertEquals(NFALErrorCode.ErrorChatWithCode, e.errorCode)
            // The FailedWithCode result names the row that was kept and marked unsent.
            val rawId = (e.result as ChatResult.FailedWithCode).rawId.id
            assertEquals(true, app.chat.messages.unsent[rawId])
            app.network.networkConnected = true

            // The resent row reaches the server with its original content_id and then takes the
            // server's message_id.
            assertEquals(ChatResult.Success, chat.messageApi.resendChatItem(rawId))
            val sent = server.rooms.getValue(roomId).messages.last()
            assertEquals(app.chat.messages.items.getValue(rawId).contentId, sent.getString("content_id"))
            assertEquals(sent.getString("message_id"), app.chat.messages.items.getValue(rawId).messageId)
        }
    }

    /** C6: messages are synced newest page first, older pages on demand, then only what changed. */
    @Test
    fun `C6 messages sync by page, by load-more and by change`() = runBlocking {
        joined()
        // All three messages exist only on the server at this point. A limit of 2 stores "two" and
        // "three", and syncLoadMore fetches the older page holding "one".
        val ids = listOf("one", "two", "three").map { fromLee(it) }

        chat.messageApi.syncMessages(roomId, GetChatQueryParam.getDefault().copy(limit = 2))
        assertEquals(ids.drop(1), ids.filter { stored(it) != null })
        chat.messageApi.syncLoadMore(room)
        assertEquals(ids, ids.filter { stored(it) != null })

        val four = fromLee("four")
        // syncChangedMessages picks up both the edit to "one" and the newer "four", and returns
        // true.
        call(LEE, "PUT", "messages/$roomId/${ids[0]}", JSONObject().put("content", "ONE"))
        assertTrue(chat.messageApi.syncChangedMessages(roomId)!!)
        assertEquals(listOf("ONE", "four"), listOf(stored(ids[0])!!.content, stored(four)!!.content))

        // An empty older page leaves the latest-update position where the changed sync put it.
        val latest = room.metaData!!.latestUpdateRange!!.start
        chat.messageApi.syncLoadMore(room)
        assertEquals(latest, room.metaData!!.latestUpdateRange!!.start)
    }

    /** C6 and C7: a reply to an item with only files maps with empty text; a reply without its id or sender maps to none. */
    @Test
    fun `replies map without text, and to none without an id or sender`() {
        // A reply with only an image and null text maps to empty text, with the attachment's name
        // as the last field, for both message and comment replies.
        val file = listOf(ReworkChatReplyAttachmentResponse("a.png", "d", 1, "image/png", null, null))
        assertEquals(ChatReply("m", "Lee", LEE, "", "a.png"), ReworkChatMessageReplyResponse("c", "m", "file", null, "Lee", LEE, null, file).toChatReply())
        assertEquals(ChatReply("k", "Lee", LEE, "", "a.png"), ReworkChatCommentReplyResponse("c", "k", "file", null, "Lee", LEE, null, file).toChatReply())
        // A comment reply maps to null when its id is null or when its sender email is null.
        assertNull(ReworkChatCommentReplyResponse("c", null, "comment", "hi", "Lee", LEE, null, null).toChatReply())
        assertNull(ReworkChatCommentReplyResponse("c", "k", "comment", "hi", "Lee", null, null, null).toChatReply())
    }

    /** C6: a room the server no longer has is dropped from the store when its messages are synced. */
    @Test
    fun `syncing a room the server deleted drops it`() = runBlocking {
        joined()
        // With the room gone from the server, the sync throws ChatRoomNotFound and the app drops
        // its own row. The fail() guard works as in the failed-send test.
        server.rooms.remove(roomId)
        try {
            chat.messageApi.syncMessages(roomId, GetChatQueryParam.getDefault())
            fail()
        } catch (e: NFALException) {
            assertEquals(NFALResponseCode.ChatRoomNotFound, e.responseCode)
        }
        assertNull(app.chat.rooms.getChatRoom(roomId))
    }

    /** C6 and C8: one message is read, searched and reacted to; the reactions follow the server's. */
    @Test
    fun `C6 C8 a message is fetched, searched and reacted to`() = runBlocking {
        joined()
        val old = fromLee("old")
        // "old" gets a comment and two newer messages follow, so the limit-1 sync stores only
        // "new1" and leaves "old" unstored.
        call(LEE, "POST", "comments/$roomId/message/$old", JSONObject().put("content_id", "k").put("content", "re").put("type", "comment"))
        repeat(2) { fromLee("new$it") }
        chat.messageApi.syncMessages(roomId, GetChatQueryParam.getDefault().copy(limit = 1))

        // existItem and getTransientMessage fetch "old" from the server; the transient result
        // pairs it with its comment.
        assertEquals("old", chat.messageApi.existItem(roomId, null, old)!!.let { (it as com.brivirix.hd3.domain.model.chat.ChatRemoteMessage).content })
        val transient = chat.messageApi.getTransientMessage(roomId, old)!!
        assertEquals(listOf("old", "re"), listOf(transient.parent.content) + transient.comments.map { it.content })
        // The first search fetches from the server and reports Remote. It stores the item, so
        // repeating the same search reports Local.
        val (found, source) = chat.messageApi.searchChatItem(room, old)!!
        assertEquals(old to ChatItemSource.Remote, found.serverId to source)
        assertEquals(ChatItemSource.Local, chat.messageApi.searchChatItem(room, old)!!.second)

        // The server records an Emoji reaction as type 2 with ME's email, and the stored row shows
        // it as mine. clearReaction empties both the server's list and the stored row's.
        assertEquals(ChatResult.Success, chat.messageApi.reaction(found.rawId, ChatReactionInput(ChatReactionType.Emoji, "+1")))
        val reacted = server.rooms.getValue(roomId).messages.first { it.getString("message_id") == old }.getJSONArray("reactions").getJSONObject(0)
        assertEquals(listOf(ME, 2, "+1"), listOf(reacted.getString("email"), reacted.getInt("type"), reacted.getString("data")))
        assertEquals(listOf(true), stored(old)!!.reactions.map { it.mine })
        chat.messageApi.clearReaction(found.rawId)
        assertEquals(0, server.rooms.getValue(roomId).messages.first { it.getString("message_id") == old }.getJSONArray("reactions").length())
        assertTrue(stored(old)!!.reactions.isEmpty())
        // The newest server message is "new1", which the limit-1 sync stored.
        assertEquals("new1", chat.messageApi.getChatItem(roomId, null, server.rooms.getValue(roomId).messages.last().getString("message_id"))!!.content)
    }
}
