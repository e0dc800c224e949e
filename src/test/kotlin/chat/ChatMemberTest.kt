/*
 * Tests member and room-settings calls against both the server's room state and the app's store.
 * The calls covered are per-user notification, favourite and favourite order; member search,
 * invite, removal and loading; joining and leaving channels; the cleanup after leaving; and
 * updateMemberState's split. Rooms come from roomOf and are usually loaded with getRoom first,
 * because the store checks read app.chat.rooms. On the server, inviting or entering sets a
 * member's status to 1 and leaving sets it to 0, as the assertions show.
 */
package chat

import com.brivirix.app.chat.InMemoryChatBrowserRepository
import com.brivirix.hd3.domain.model.chat.ChatFindMemberStatus
import com.brivirix.hd3.domain.model.chat.ChatMemberStatus
import com.brivirix.hd3.domain.model.chat.ChatMemberType
import com.brivirix.hd3.domain.model.chat.ChatRemoteMember
import com.brivirix.hd3.domain.model.notification.ChatNotificationAttr
import com.brivirix.hd3.domain.model.notification.ChatNotificationStatus
import com.lansavik.foundation.model.browse.BrowseQueryParams
import com.lansavik.foundation.model.browse.BrowseRange
import com.lansavik.foundation.model.browse.BrowserMode
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatMemberTest : ChatTestBase() {

    /** C4: the user's push setting, favourite and favourite order reach the server and the store. */
    @Test
    fun `C4 the user's own room settings are saved`() = runBlocking {
        // Both rooms are loaded so the store has rows to update.
        val a = roomOf(LEE, "A", listOf(ME))
        val b = roomOf(LEE, "B", listOf(ME))
        chat.getRoom(a)
        chat.getRoom(b)

        // Custom with only Mention yields push enabled with message and reaction off and mention
        // on, as the JSON below checks.
        assertTrue(chat.updateRoomNotification(a, ChatNotificationStatus.Custom, listOf(ChatNotificationAttr.Mention)))
        assertTrue(chat.updateRoomFavorite(a, true))
        // Each room's position in the list becomes its favoriteOrder: b gets 0 and a gets 1. b
        // receives an order even though only a was made a favourite.
        assertTrue(chat.updateFavoriteOrder(listOf(b, a)))

        val member = server.rooms.getValue(a).members.getValue(ME)
        assertEquals(JSONObject().put("enabled", true).put("message", false).put("reaction", false).put("mention", true).toString(), member.push.toString())
        assertEquals(listOf(true, 1, 0), listOf(member.favorite, member.favoriteOrder, server.rooms.getValue(b).members.getValue(ME).favoriteOrder))
        val room = app.chat.rooms.getChatRoom(a)!!
        assertEquals(listOf(ChatNotificationAttr.Mention), room.notification!!.attrs)
        assertEquals(listOf(true, 1), listOf(room.isFavorite, room.favoriteOrder))
    }

    /** C5: members are searched, invited, removed and loaded; the user joins and leaves channels. */
    @Test
    fun `C5 members come and go`() = runBlocking {
        val account = app.accounts.getWorkspaceAccount()
        // Team is owned by ME with LEE in it. Open starts with no listed members, so ME joins it
        // with enterRoom.
        val roomId = roomOf(ME, "Team", listOf(LEE))
        val open = roomOf(LEE, "Open", emptyList())

        // Of the fixture members, only PARK matches "par".
        assertEquals(listOf(PARK), chat.searchMember("par").map { it.email })
        assertTrue(chat.inviteMember(account, roomId, listOf(PARK to ChatFindMemberStatus.Yes)))
        assertTrue(chat.leaveMember(account, roomId, listOf(LEE)))
        val members = server.rooms.getValue(roomId).members
        assertEquals(listOf(1, 0), listOf(members.getValue(PARK).status, members.getValue(LEE).status))

        // PARK posts so that assignMembersOfRoom finds a last message id for PARK. LEE, already
        // removed, is absent from the loaded list of ME then PARK.
        call(PARK, "POST", "messages/$roomId", JSONObject().put("content_id", "c").put("primary_id", "p-Team").put("content", "x").put("type", "message"))
        val assigned = chat.assignMembersOfRoom(account, roomId)
        assertEquals(listOf(ME, PARK), app.chat.rooms.members.getValue(roomId).map { it.email })
        // Loading also records PARK's display name in chatMembers.
        assertEquals("Park", app.chatMembers.findMember(-1, PARK)!!.name)
        assertEquals(listOf(PARK), assigned.chatMemberLastMessageIds.map { it.email })

        assertTrue(chat.enterRoom(account.id, open))
        assertEquals(1, server.rooms.getValue(open).members.getValue(ME).status)
        // Open is loaded so that leaveRoom's removal of it from the store can be seen.
        chat.getRoom(open)
        chat.leaveRoom(open)
        assertEquals(0, server.rooms.getValue(open).members.getValue(ME).status)
        assertNull(app.chat.rooms.getChatRoom(open))
    }

    /** C5: leaving a room cleans it out of the store, the browsed lists and the unread count. */
    @Test
    fun `leaving a room cleans up what the app holds of it`() = runBlocking {
        val roomId = roomOf(LEE, "Busy", listOf(ME))
        // A message and a comment from LEE give the room a browsable comment and one unread room.
        val messageId = (call(LEE, "POST", "messages/$roomId", JSONObject().put("content_id", "c").put("primary_id", "p-Busy")
            .put("content", "x").put("type", "message")) as JSONObject).getString("message_id")
        call(LEE, "POST", "comments/$roomId/message/$messageId", JSONObject().put("content_id", "k").put("content", "y").put("type", "comment"))
        chat.getRoom(roomId)
        // The cast exposes the in-memory items so the browsed comments can be read directly.
        val comments = chat.browseCommentsRepository as InMemoryChatBrowserRepository
        comments.load(BrowseQueryParams(BrowserMode.Browser, "", null, BrowseRange(0), 20))
        assertEquals(listOf(roomId), comments.items.map { it.chatRoomId })
        // The count changes asynchronously, so eventually retries the check until it holds.
        val unread = chat.observableChangeUnreadRoomState as StateFlow<Int>
        eventually { assertEquals(1, unread.value) }

        // One call removes the room row and the browsed comment, sets the unread count to 0 and
        // records one room change for the workspace account.
        chat.leaveRoom(roomId)

        assertNull(app.chat.rooms.getChatRoom(roomId))
        assertTrue(comments.items.isEmpty())
        assertEquals(listOf(app.accounts.getWorkspaceAccount().id to roomId), app.chat.changes.roomChanges)
        assertEquals(0, unread.value)
    }

    /** C2: members the check found pending are split off, with the photos the app knows. */
    @Test
    fun `updateMemberState splits required and pending members`() {
        // Seeds LEE's photo so the split can copy it onto LEE's remote member, whose photoUrl is
        // null.
        app.chatMembers.syncMembers(0, listOf(ChatRemoteMember("Lee", LEE, "lee.png", ChatMemberType.Member)))
        val lee = ChatRemoteMember("Lee", LEE, null, ChatMemberType.Member, ChatMemberStatus.Pending)
        val newcomer = ChatRemoteMember("New", "new@corp.example", null, ChatMemberType.Member)
        val unknown = ChatRemoteMember("X", "x@other.example", null, ChatMemberType.Unknown)

        // With Yes for LEE and Pending for the newcomer, required holds the newcomer, then LEE
        // with the stored photo. pending holds LEE as passed, then the newcomer switched to
        // Pending. The Unknown-type member goes into neither list.
        val (required, pending) = chat.updateMemberState(
            listOf(LEE to ChatFindMemberStatus.Yes, "new@corp.example" to ChatFindMemberStatus.Pending),
            listOf(lee, newcomer, unknown)
        )

        assertEquals(listOf(newcomer, lee.copy(photoUrl = "lee.png")), required)
        assertEquals(listOf(lee, newcomer.copy(status = ChatMemberStatus.Pending)), pending)
        assertFalse(required.contains(unknown) || pending.contains(unknown))
    }
}
