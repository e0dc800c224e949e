/*
 * Tests comments on chat messages against a fake server. It covers writing, editing, reacting and
 * deleting, sync by page and by change, and comment threads on e-mails. parent() makes a room,
 * posts a message as Lee, syncs it and returns the stored copy. It also sets roomId, which fromLee
 * and serverComment then use, so parent() must run first. Assertions read both the server's JSON
 * records and the app's repositories.
 */
package chat

import com.brivirix.hd3.domain.entity.ChatMessageEntity
import com.brivirix.hd3.domain.model.chat.ChatItemParentType
import com.brivirix.hd3.domain.model.chat.ChatReactionInput
import com.brivirix.hd3.domain.model.chat.ChatReactionType
import com.brivirix.hd3.domain.model.chat.ChatResult
import com.brivirix.hd3.domain.model.chat.GetChatQueryParam
import com.brivirix.hd3.domain.model.chat.MessageWithMentions
import com.brivirix.hd3.domain.model.chat.OpenChatComment
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatCommentTest : ChatTestBase() {
    /**
     * Set by parent() or by the test itself. The helpers post to this room and look things up in
     * it.
     */
    private var roomId = 0L

    /** A message of Lee's, stored by a message sync. */
    private fun parent(): ChatMessageEntity = runBlocking {
        roomId = roomOf(LEE, "Thread", listOf(ME))
        chat.getRoom(roomId)
        val id = (call(LEE, "POST", "messages/$roomId", JSONObject().put("content_id", "c").put("primary_id", "p-Thread")
            .put("content", "topic").put("type", "message")) as JSONObject).getString("message_id")
        // Syncs the room so the posted message is stored locally. The !! below fails the test if
        // it was not stored.
        chat.messageApi.syncMessages(roomId, GetChatQueryParam.getDefault())
        chat.chatMessageRepository.findChatItemByServerId(id)!!
    }

    /**
     * Posts a comment as Lee straight to the server. Its content id comes from the text.
     */
    private fun fromLee(parentId: String, text: String) = call(LEE, "POST", "comments/$roomId/message/$parentId",
        JSONObject().put("content_id", "k-$text").put("content", text).put("type", "comment"))

    private fun serverComment(commentId: String) = server.rooms.getValue(roomId).comments.first { it.getString("comment_id") == commentId }

    /** C7 and C8: the user comments on a message, edits, reacts to and deletes the comment. */
    @Test
    fun `C7 C8 a comment is written, edited, reacted to and deleted`() = runBlocking {
        val parent = parent()

        // The first comment in the room, so the server holds exactly one, read back below.
        assertEquals(ChatResult.Success, chat.commentApi.writeComment(parent, MessageWithMentions("first", null), emptyList(), null))

        val sent = server.rooms.getValue(roomId).comments.single()
        // The server receives the parent's message id, the text wrapped in a paragraph, and the
        // user's address as sender.
        assertEquals(listOf(parent.messageId, "<p>first</p>", ME), listOf("parent_object_id", "content", "sender").map { sent.getString(it) })
        val comment = chat.chatCommentRepository.findChatItemByServerId(sent.getString("comment_id"))!!
        assertEquals(parent.messageId, comment.parentId)
        // Writing the comment raises the parent's comment count on the server to 1.
        assertEquals(1, server.rooms.getValue(roomId).messages.last().getInt("comment_count"))

        assertTrue(chat.commentApi.updateComment(comment.rawId, MessageWithMentions("second", null), emptyList(), null))
        // The edit changes the same server record that was written first.
        assertEquals("<p>second</p>", sent.getString("content"))
        assertEquals(ChatResult.Success, chat.commentApi.reaction(comment.rawId, ChatReactionInput(ChatReactionType.Text, "ok")))
        assertEquals("ok", sent.getJSONArray("reactions").getJSONObject(0).getString("data"))
        // The reaction is stored locally as well as sent.
        assertEquals(listOf("ok"), chat.chatCommentRepository.findChatItemByRawId(comment.rawId)!!.reactions.map { it.data })
        chat.commentApi.clearReaction(comment.rawId)
        assertEquals(0, sent.getJSONArray("reactions").length())

        assertTrue(chat.commentApi.deleteChatItem(comment.rawId)!!)
        // Deleting marks the server's copy with status 0.
        assertEquals(0, sent.getInt("status"))
    }

    /** C7: comments sync by page, load more brings the older ones, then sync by change; single comments are fetched by id. */
    @Test
    fun `C7 comments sync by page and by change`() = runBlocking {
        val parent = parent()
        // Three comments are posted in order: a, b, c.
        val ids = listOf("a", "b", "c").map { (fromLee(parent.messageId, it) as JSONObject).getString("comment_id") }

        // With limit 2, only b and c, the newest two, are stored. The parent's metadata then
        // records that older comments remain.
        chat.commentApi.syncComments(roomId, parent.messageId, ChatItemParentType.Message, GetChatQueryParam.getDefault().copy(limit = 2))
        assertEquals(ids.drop(1), ids.filter { chat.chatCommentRepository.findChatItemByServerId(it) != null })
        assertTrue(chat.chatMessageRepository.findChatItemByServerId(parent.messageId)!!.metaData!!.range.hasPrevious)
        // Load more brings the remaining older comment, a.
        chat.commentApi.syncLoadMore(parent)
        assertEquals(ids, ids.filter { chat.chatCommentRepository.findChatItemByServerId(it) != null })

        val d = (fromLee(parent.messageId, "d") as JSONObject).getString("comment_id")
        // A comment posted after the page sync is brought in by a change sync, which reports true
        // here.
        assertTrue(chat.commentApi.syncChangedComments(roomId, parent.messageId, ChatItemParentType.Message))
        assertEquals("d", chat.chatCommentRepository.findChatItemByServerId(d)!!.content)
        // Single comments are fetched by server id, here for comment a.
        assertEquals("a", chat.commentApi.getChatItem(roomId, parent.messageId, ids[0])!!.content)
        assertEquals(ids[0], chat.commentApi.existItem(roomId, parent.messageId, ids[0])!!.serverId)
    }

    /** C7: comments on an e-mail hang on one "mail" message per internet message id. */
    @Test
    fun `C7 openComment finds or makes the e-mail's message`() = runBlocking {
        roomId = roomOf(LEE, "Mail", listOf(ME))
        chat.getRoom(roomId)
        // The first value becomes the content id of the "mail" message on the server, as checked
        // below.
        val mail = OpenChatComment("<abc@corp.example>", "p-Mail", 1_700_000_000_000)

        val opened = chat.commentApi.openComment(roomId, mail)

        val stored = server.rooms.getValue(roomId).messages.filter { it.getString("type") == "mail" }
        assertEquals(listOf("<abc@corp.example>"), stored.map { it.getString("content_id") })
        assertEquals(stored.single().getString("message_id"), opened.messageId)
        // A second open returns the same instance, and the server still holds only one mail
        // message.
        assertSame(opened, chat.commentApi.openComment(roomId, mail))
        assertEquals(ChatResult.Success, chat.commentApi.writeComment(opened, MessageWithMentions("on mail", null), emptyList(), null))
        // The comment hangs on the mail message opened above.
        assertEquals(opened.messageId, server.rooms.getValue(roomId).comments.single().getString("parent_object_id"))
    }
}
