/*
 * Drives the chat manager's room operations end to end. Each test sets up rooms on the chat server
 * through ChatTestBase.call and roomOf, acting as another user where needed, then calls the
 * manager and checks three places: its return values and lookups, the app's stored rooms under
 * app.chat.rooms, and the server's records in server.rooms. Sync and store steps finish
 * asynchronously, so the first assertion on stored state sits inside eventually, and the plain
 * assertions after it rely on that wait having passed.
 */
package chat

import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.PrimarySimpleId
import com.brivirix.hd3.domain.model.chat.ChatFindMemberStatus
import com.brivirix.hd3.domain.model.chat.ChatItemFilterType
import com.brivirix.hd3.domain.model.chat.ChatItemPosition
import com.brivirix.hd3.domain.model.chat.ChatItemRange
import com.brivirix.hd3.domain.model.chat.ChatItemSort
import com.brivirix.hd3.domain.model.chat.ChatPhoto
import com.brivirix.hd3.domain.model.chat.ChatRemoteRoom
import com.brivirix.hd3.domain.model.chat.ChatResultCode
import com.brivirix.hd3.domain.model.chat.ChatRoomAccessRole
import com.brivirix.hd3.domain.model.chat.ChatRoomType
import com.brivirix.hd3.domain.model.chat.GetChatQueryParam
import com.brivirix.hd3.domain.model.notification.ChatNotificationAttr
import com.brivirix.hd3.domain.model.notification.ChatNotificationStatus
import com.brivirix.hd3.domain.platform.cypher.file.LocalFile
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatRoomTest : ChatTestBase() {

    /** C1: syncRoom stores the rooms the server lists for the user, and every lookup finds them. */
    @Test
    fun `C1 syncRoom stores the server's rooms and the lookups find them`() = runBlocking {
        // LEE owns the room and ME is its only other member, so the signed-in user sees it only
        // through membership; roomOf also gives it the primary id "p-Lunch" used by the primary-id
        // lookups below.
        val roomId = roomOf(LEE, "Lunch", listOf(ME))

        chat.syncRoom()

        // The room appears only after the sync has written it, hence the wait; the later lookups
        // run once this check has passed.
        eventually { assertEquals("Lunch", app.chat.rooms.getChatRoom(roomId)!!.chatRoomDisplayName) }
        // Both members are stored with the room; sorting fixes the order, with kim before lee.
        assertEquals(listOf(ME, LEE), app.chat.rooms.members[roomId]!!.map { it.email }.sorted())
        assertEquals(roomId, chat.findChatRoomByChatRoomId(roomId)!!.chatRoomId)
        assertEquals("Lunch", chat.getRoom(roomId)!!.title)
        assertEquals(roomId, chat.findChatRoomByPrimaryId("p-Lunch")!!.chatRoomId)
        assertTrue(chat.existChatRoomByPrimaryId(PrimarySimpleId.create("p-Lunch")))
        assertEquals(roomId, chat.findChatRoomIdentityByPrimaryId("p-Lunch")!!.chatRoomId)
    }

    /** C1: the chat server refuses a token NFAL issued to another user; the app then renews its own and the call goes through. */
    @Test
    fun `a token issued to another user is refused`() = runBlocking {
        val roomId = roomOf(LEE, "Mine", listOf(ME))
        // The workspace account's host auth holds the NFAL token that chat calls carry.
        val hostAuth = app.accounts.getWorkspaceAccount().hostAuthRecv!!
        val token = hostAuth.nfalToken!!
        // Swaps in an access token NFAL issued to LEE in the same workspace, keeping the rest of
        // the stored token as it was.
        hostAuth.nfalToken = token.copy(pAccessToken = nfal.state.issueTokens(LEE, token.workspaceId!!.toInt()).first)

        // The call still returns the room, and afterwards the stored token resolves to ME's
        // session, so the app replaced the refused token with one for its own user before the call
        // succeeded.
        assertEquals("Mine", chat.getRoom(roomId)!!.title)
        assertEquals(ME, nfal.state.session(hostAuth.nfalToken!!.pAccessToken)!!.email)
    }

    /** C1: the stored room carries the user's own settings and unread state from the server. */
    @Test
    fun `a synced room maps the user's member settings onto the stored room`() = runBlocking {
        val roomId = roomOf(LEE, "Plans", listOf(ME))
        // ME's own member settings: favourite on, push enabled for messages and reactions but not
        // for mentions.
        call(ME, "PATCH", "members/me/$roomId", JSONObject().put("favorite", true)
            .put("push", JSONObject().put("enabled", true).put("message", true).put("reaction", true).put("mention", false)))
        // One message from LEE leaves the room with one unread item for ME.
        call(LEE, "POST", "messages/$roomId", JSONObject().put("content_id", "c1").put("primary_id", "p-Plans").put("content", "hi").put("type", "message"))

        chat.syncRoom()

        eventually { assertTrue(app.chat.rooms.getChatRoom(roomId)!!.unreadFlags) }
        val room = app.chat.rooms.getChatRoom(roomId)!!
        assertEquals(ChatRoomType.Channel, room.roomType)
        assertTrue(room.isFavorite)
        // Push enabled with only some kinds on maps to Custom, and the attribute list leaves out
        // mention.
        assertEquals(ChatNotificationStatus.Custom, room.notification!!.status)
        assertEquals(listOf(ChatNotificationAttr.Message, ChatNotificationAttr.Reaction), room.notification!!.attrs)
        eventually { assertEquals(1, app.chat.rooms.unreadCount()) }
    }

    /** C1: after a first sync, syncRoom asks only for rooms updated after the newest stored one. */
    @Test
    fun `a later room sync fetches only the rooms updated since`() = runBlocking {
        val first = roomOf(LEE, "First", listOf(ME))
        chat.syncRoom()
        eventually { assertEquals(1, app.chat.rooms.rooms.size) }
        // Renaming only the stored copy marks it: if the next sync fetched this room again, the
        // server's name would overwrite "kept".
        app.chat.rooms.rooms.computeIfPresent(first) { _, room -> room.copy(chatRoomDisplayName = "kept") }
        val second = roomOf(LEE, "Second", listOf(ME))

        chat.syncRoom()

        eventually { assertEquals("Second", app.chat.rooms.getChatRoom(second)!!.chatRoomDisplayName) }
        // Still "kept", so the second sync did not refetch a room that was not updated after the
        // newest stored one.
        assertEquals("kept", app.chat.rooms.getChatRoom(first)!!.chatRoomDisplayName)
        // Checks how the sync's query is written: a position's millisecond time becomes a "gt"
        // filter on updated_at, printed as an ISO-8601 UTC instant, and Asc sorts on updated_at.
        val query = GetChatQueryParam(ChatItemRange(ChatItemPosition("7", 1_700_000_000_000), false), ChatItemFilterType.RoomUpdatedAt, 20, ChatItemSort.Asc)
        assertEquals("updated_at gt 2023-11-14T22:13:20.000Z", query.filter)
        assertEquals("updated_at asc", query.targetField.sortQuery(query.sort))
        // The default query sorts by create_time, newest first, and carries no filter.
        assertEquals("create_time desc", GetChatQueryParam.getDefault().run { targetField.sortQuery(sort) })
        assertNull(GetChatQueryParam.getDefault().filter)
    }

    /** C1: a room the user is not in, or has left, is refused and not stored. */
    @Test
    fun `getRoom refuses a room the user is not a member of`() = runBlocking {
        // PARK is the only invited member, so ME is neither owner nor member.
        val roomId = roomOf(LEE, "Private", listOf(PARK))
        try {
            chat.getRoom(roomId)
            fail()
        } catch (e: NFALException) {
            assertEquals(NFALErrorCode.ErrorNotExistOrLeaveMember, e.errorCode)
            // The exception also carries the id of the refused room.
            assertEquals(roomId, e.chatRoomId)
        }
        // Nothing is stored, and the manager's own lookup finds nothing either.
        assertNull(app.chat.rooms.getChatRoom(roomId))
        assertNull(chat.findChatRoomByChatRoomId(roomId))
    }

    /** C2: the users are checked, then the room is made with the user as owner and stored. */
    @Test
    fun `C2 createRoom makes the room with the checked members`() = runBlocking {
        // Registering the domain lets unknown addresses in it come back as Pending instead of No.
        server.domains += "corp.example"
        val checked = chat.checkExistUsers(null, listOf(LEE, "new@corp.example", "x@other.example"))
        assertEquals(listOf(LEE to ChatFindMemberStatus.Yes, "new@corp.example" to ChatFindMemberStatus.Pending,
            "x@other.example" to ChatFindMemberStatus.No), checked)

        // take(2) keeps LEE and the pending address and drops the refused one.
        val request = ChatRemoteRoom(title = "Team", primaryId = "p-team", roomType = ChatRoomType.Channel, memberEmails = checked.take(2))
        assertEquals(ChatResultCode.Success, chat.createRoom(request))

        val room = app.chat.rooms.findChatRoom("p-team")!!
        assertEquals("Team", room.chatRoomDisplayName)
        val members = server.rooms.getValue(room.chatRoomId).members
        // On the server ME is owner, LEE a member with status 1 and the pending invitee a member
        // with status 2, so joined and pending members stay distinct.
        assertEquals(listOf("owner" to 1, "member" to 1, "member" to 2), listOf(ME, LEE, "new@corp.example").map { members[it]!!.type to members[it]!!.status })
        // A repeated title with a new primary id, or a repeated primary id with a new title, is
        // refused with the same ErrorDuplicateName.
        assertEquals(ChatResultCode.ErrorDuplicateName, chat.createRoom(request.copy(primaryId = "p-other")))
        assertEquals(ChatResultCode.ErrorDuplicateName, chat.createRoom(request.copy(title = "Other")))
    }

    /** C3: name, photo, access, archive and type changes reach the server and the stored room. */
    @Test
    fun `C3 a room is changed, converted and deleted`() = runBlocking {
        val roomId = roomOf(ME, "Old", listOf(LEE))
        // Fetching the room first stores it, so the changes below have a stored room to update.
        chat.getRoom(roomId)
        val photo = File(app.root, "photo.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        assertEquals(ChatResultCode.Success, chat.updateRoom(roomId, "New", "about", null, null))
        assertTrue(chat.updateChatPhoto(roomId, ChatPhoto("photo.png", LocalFile(photo), "image/png")))
        assertTrue(chat.changeAccessRole(roomId, ChatRoomAccessRole.Owner))
        assertTrue(chat.changeToArchive(roomId, true))

        val serverRoom = server.rooms.getValue(roomId)
        // Every change reached the server: new name and description, owner-only access, archived.
        assertEquals(listOf("New", "about", "owner", true), listOf(serverRoom.displayName, serverRoom.description, serverRoom.accessRole, serverRoom.archive))
        assertEquals(byteArrayOf(1, 2, 3).toList(), serverRoom.photo!!.bytes.toList())
        val room = app.chat.rooms.getChatRoom(roomId)!!
        // The stored photo digest equals the server's, so the stored room follows the uploaded
        // photo.
        assertEquals(listOf("New", "about", serverRoom.photoDigest), listOf(room.chatRoomDisplayName, room.description, room.photoDigest))
        assertEquals(ChatRoomAccessRole.Owner, room.accessRole)
        assertTrue(room.isArchive)

        // A direct-message room between ME and LEE, to be turned into a channel.
        val dmId = roomOf(ME, "Kim and Lee", listOf(LEE), type = "dm")
        chat.getRoom(dmId)
        // Conversion returns the updated room with type Channel and the new title, and the server
        // keeps the returned room's primary id.
        val converted = chat.convertToChannel(dmId, "Project")
        assertEquals(listOf(ChatRoomType.Channel, "Project"), listOf(converted.roomType, converted.chatRoomDisplayName))
        assertEquals(converted.primaryId, server.rooms.getValue(dmId).primaryId)

        // Deleting removes the room from the server and the store and records one room change,
        // keyed by the workspace account id.
        assertTrue(chat.deleteRoom(roomId))
        assertFalse(server.rooms.containsKey(roomId))
        assertNull(app.chat.rooms.getChatRoom(roomId))
        assertEquals(listOf(app.accounts.getWorkspaceAccount().id to roomId), app.chat.changes.roomChanges)
    }

    /** C3: a change the server refuses comes back as its error. */
    @Test
    fun `a refused room change is reported, not applied`() = runBlocking {
        // LEE owns both rooms and ME is only a member; "Taken" exists to clash with the rename.
        val roomId = roomOf(LEE, "Theirs", listOf(ME))
        roomOf(LEE, "Taken", listOf(ME))
        chat.getRoom(roomId)

        // Renaming to another room's title is refused with ErrorDuplicateName, returned rather
        // than thrown.
        assertEquals(ChatResultCode.ErrorDuplicateName, chat.updateRoom(roomId, "Taken", "", null, null))
        // Deleting LEE's room as ME throws, and the server's refusal surfaces as ErrorResponse.
        try {
            chat.deleteRoom(roomId)
            fail()
        } catch (e: NFALException) {
            assertEquals(NFALErrorCode.ErrorResponse, e.errorCode)
        }
        // Neither refused change touched the stored room.
        assertEquals("Theirs", app.chat.rooms.getChatRoom(roomId)!!.chatRoomDisplayName)
    }
}
