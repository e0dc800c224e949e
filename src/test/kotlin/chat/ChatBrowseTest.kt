/*
 * Tests browsing and searching chat content held on the server: public channels, commented
 * messages, mentions, text search and paging. Messages and comments are posted as Lee straight to
 * the fake server. They are then read back through the app's browse calls, which take a
 * BrowseQueryParams built by query(). Rooms the app has not fetched are left out of the results,
 * so each test first fetches the rooms it wants found.
 */
package chat

import com.lansavik.foundation.model.browse.BrowseQueryParams
import com.lansavik.foundation.model.browse.BrowseRange
import com.lansavik.foundation.model.browse.BrowserMode
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatBrowseTest : ChatTestBase() {
    /**
     * Empty text means Browser mode and any other text means Query mode. Every query starts at
     * position 0. For example, query("time", work) searches for "time" only in room work.
     */
    private fun query(text: String = "", roomId: Long? = null, limit: Int = 10) =
        BrowseQueryParams(if (text.isEmpty()) BrowserMode.Browser else BrowserMode.Query, text, roomId, BrowseRange(0), limit)

    /**
     * Posts as Lee directly to the server and returns the server's message id. The content id
     * comes from the text, so each post differs.
     */
    private fun post(roomId: Long, text: String, mentions: JSONArray? = null) = (call(LEE, "POST", "messages/$roomId",
        JSONObject().put("content_id", "c-$text").put("primary_id", "p").put("content", text).put("type", "message")
            .put("mentions", mentions)) as JSONObject).getString("message_id")

    /** C10: public channels, commented messages, mentions and text are found on the server. */
    @Test
    fun `C10 channels, comments, mentions and messages are browsed`() = runBlocking {
        // club has no members besides Lee, so it is found as a public channel, not as a room of
        // the user.
        val club = roomOf(LEE, "Lunch club", emptyList())
        val work = roomOf(LEE, "Work", listOf(ME))
        // Only work is fetched into the app. club stays unknown until it is selected.
        chat.getRoom(work)
        // Mentions the user, so this message is what browseMentions returns.
        val deploy = post(work, "Deploy on Friday", JSONArray().put(JSONObject().put("email", ME).put("name", "Kim")))
        call(LEE, "POST", "comments/$work/message/$deploy", JSONObject().put("content_id", "k").put("content", "Which time?").put("type", "comment"))
        post(work, "unrelated")

        val channels = chat.browsePublicChannels(query("Lunch")).items
        assertEquals(listOf("Lunch club"), channels.map { it.title })
        chat.selectChannel(channels.single())
        // eventually retries the check until the selected channel shows up in the app's room
        // store.
        eventually { assertEquals("Lunch club", app.chat.rooms.getChatRoom(club)!!.chatRoomDisplayName) }

        // Only the Friday message has a comment, so exactly one result comes back, with its
        // comment after it.
        val commented = chat.browseComments(query()).items.single()
        assertEquals(listOf("Deploy on Friday", "Which time?"), listOf(commented.parent.content) + commented.comments.map { it.content })
        assertEquals(listOf(deploy), chat.browseMentions(query()).items.map { it.parent.serverId })
        // The match ignores case: "friday" finds "Deploy on Friday" but not "unrelated".
        assertEquals(listOf("Deploy on Friday"), chat.findInChat(query("friday")).items.map { it.parent.content })
        // With a room id, the comment matching "time" comes back on its own as the item's parent.
        assertEquals(listOf("Which time?"), chat.findInChat(query("time", work)).items.map { it.parent.content })
        assertTrue(chat.findInChat(query("nothing")).items.isEmpty())
    }

    /** C10: a full page says more may follow; items of rooms the app does not hold are left out. */
    @Test
    fun `browsing pages by the server's page size and skips unknown rooms`() = runBlocking {
        // other is never fetched, so its note must not appear in the results.
        val work = roomOf(LEE, "Work", listOf(ME))
        val other = roomOf(LEE, "Other", listOf(ME))
        chat.getRoom(work)
        repeat(3) { post(work, "note $it") }
        post(other, "note elsewhere")

        // There are four matches on the server, three in work. With limit 2 the page is full, so
        // hasNext is true.
        val first = chat.findInChat(query("note", limit = 2))
        assertTrue(first.hasNext)
        // With limit 10 the page is not full, so hasNext is false. The note in other is dropped,
        // leaving 3.
        val all = chat.findInChat(query("note", limit = 10))
        assertFalse(all.hasNext)
        assertEquals(listOf(work), all.items.map { it.chatRoomId }.distinct())
        assertEquals(3, all.items.size)
    }
}
