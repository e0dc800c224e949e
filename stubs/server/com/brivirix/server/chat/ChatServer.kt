// Stand-in for the chat server, REST `api/chat/*` and its websocket, as an okhttp3 mockwebserver
// Dispatcher. It keeps users, rooms with their members, messages, comments, reactions and files in
// memory and answers in the envelope {code, message, total, data}; a business error is code 4091
// (duplicate primary id), 4092 (duplicate channel name), 4041 (no such room), 4040 (no such item)
// or 4030 (not allowed). It takes only a live access token that the NFAL stand-in issued to the user
// the `Email` header names. Written from the client code's contract, not from any real server.
package com.brivirix.server.chat

import com.brivirix.server.nfal.NfalState
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import javax.imageio.ImageIO
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class ChatServer(private val nfal: NfalState) : Dispatcher() {
    class User(val email: String, val displayName: String, val avatarUrl: String?)

    internal class Member(val email: String, var type: String, var status: Int, val createdAt: Long) {
        var lastMessageId: String? = null
        var push: JSONObject = JSONObject().put("enabled", true).put("message", true).put("reaction", true).put("mention", true)
        var favorite = false
        var favoriteOrder = 0
    }

    internal class StoredFile(val name: String, val bytes: ByteArray, val mimetype: String, var thumb: ByteArray?)

    internal class Room(val id: Long, var primaryId: String, val workspaceId: Int, var type: String, val createdAt: Long) {
        var displayName = ""
        var description = ""
        var accessRole = "owner"
        var archive = false
        var updatedAt = createdAt
        var photo: StoredFile? = null
        var photoDigest: String? = null
        val members = LinkedHashMap<String, Member>()
        val messages = ArrayList<JSONObject>()
        val comments = ArrayList<JSONObject>()
        val files = HashMap<String, StoredFile>()
        val pendingFiles = HashMap<String, Pair<String, StoredFile>>()

        fun active(): List<Member> = members.values.filter { it.status != LEFT }
    }

    /**
     * Whether [token] is a live access token that the NFAL stand-in issued to [email].
     */
    internal fun accepts(token: String, email: String) = nfal.session(token)?.email.equals(email, ignoreCase = true)

    val users = LinkedHashMap<String, User>()

    /**
     * Mail domains whose addresses can be invited before they use chat.
     */
    val domains = HashSet<String>()

    internal val rooms = LinkedHashMap<Long, Room>()
    internal val sockets = ChatSockets(this)
    private var nextRoomId = 1L
    private var lastTime = 0L

    fun addUser(email: String, displayName: String, avatarUrl: String? = null) = synchronized(this) {
        users[email.lowercase()] = User(email.lowercase(), displayName, avatarUrl)
    }

    /**
     * Closes [email]'s websockets, as a server going away does.
     */
    fun closeSockets(email: String) = sockets.close(email.lowercase())

    fun isSocketOpen(email: String): Boolean = sockets.isOpen(email.lowercase())

    private class Call(val request: RecordedRequest, val me: String, val path: List<String>) {
        val body: String = request.body.clone().readUtf8()
        val json: JSONObject by lazy { if (body.isBlank()) JSONObject() else JSONObject(body) }

        fun query(name: String): String? = request.requestUrl?.queryParameter(name)
        fun filters(): List<String> = request.requestUrl?.queryParameterValues("filters")?.filterNotNull().orEmpty()
        fun skip(): Int = query("skip")?.toInt() ?: 0
        fun limit(): Int = query("limit")?.toInt() ?: 30

        class Part(val name: String, val fileName: String?, val contentType: String, val bytes: ByteArray)

        /**
         * The parts of a multipart form.
         */
        fun parts(): List<Part> {
            val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "") ?: return emptyList()
            val reader = MultipartReader(Buffer().write(request.body.clone().readByteArray()), boundary)
            val parts = ArrayList<Part>()
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: ""
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                parts += Part(name, fileName, part.headers["Content-Type"] ?: "application/octet-stream", part.body.readByteArray())
            }
            return parts
        }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val segments = request.requestUrl?.pathSegments.orEmpty()
        if (segments.take(2) != listOf("api", "chat")) return MockResponse().setResponseCode(404)
        val path = segments.drop(2)
        if (path.size == 3 && path[0] == "open") return sockets.open(path[2].lowercase())
        val token = request.getHeader("Authorization")?.removePrefix("JWT ")
        val me = request.getHeader("Email")?.lowercase()
        if (token == null || me == null || !accepts(token, me)) return MockResponse().setResponseCode(401)
        return synchronized(this) {
            runCatching { route(Call(request, me, path)) }.getOrElse { MockResponse().setResponseCode(500).setBody(it.toString()) }
        }
    }

    private fun route(c: Call): MockResponse {
        val p = c.path
        fun at(method: String, vararg pattern: String) =
            c.request.method == method && p.size == pattern.size && pattern.indices.all { pattern[it] == "*" || pattern[it] == p[it] }
        fun id(index: Int) = p[index].toLong()
        return when {
            at("GET", "rooms") -> listRooms(c)
            at("GET", "rooms", "channel") -> channels(c)
            at("GET", "rooms", "key", "*") -> rooms.values.firstOrNull { it.primaryId == p[2] }
                .let { ok(it?.let { room -> roomJson(room, c.me) }) }
            at("GET", "rooms", "*") -> withRoom(id(1)) { ok(roomJson(it, c.me)) }
            at("POST", "rooms") -> createRoom(c)
            at("PATCH", "rooms", "*") -> withMember(c, id(1)) { updateRoom(c, it, formFields(c)) }
            at("PUT", "rooms", "*") -> withMember(c, id(1)) {
                updateRoom(c, it, mapOf("display_name" to c.json.optString("display_name"),
                    "description" to c.json.optString("description"), "access_role" to c.json.optString("type")))
            }
            at("POST", "rooms", "convert", "*") -> withMember(c, id(2)) { convertRoom(c, it) }
            at("DELETE", "rooms", "*") -> withMember(c, id(1)) { room ->
                if (room.members[c.me]?.type != "owner") return@withMember error(NOT_ALLOWED)
                rooms.remove(room.id)
                ok(JSONObject().put("is_deleted", true))
            }
            at("PUT", "members", "me", "favorite", "order") -> {
                val ids = c.json.getJSONArray("chat_room_ids")
                for (i in 0 until ids.length()) rooms[ids.getLong(i)]?.members?.get(c.me)?.favoriteOrder = i
                ok(JSONObject().put("is_updated", true))
            }
            at("PATCH", "members", "me", "*") -> withMember(c, id(2)) { room ->
                val member = room.members.getValue(c.me)
                c.json.optJSONObject("push")?.let { member.push = it }
                if (c.json.has("favorite")) member.favorite = c.json.getBoolean("favorite")
                ok(JSONObject().put("is_updated", true))
            }
            at("POST", "members", "me", "*") -> withRoom(id(2)) { enterRoom(c, it) }
            at("DELETE", "members", "me", "*") -> withMember(c, id(2)) { room ->
                room.members.getValue(c.me).status = LEFT
                system(room, c.me, "leave", listOf(c.me))
                ok(JSONObject().put("email", c.me).put("is_leaved", true).put("message", "left"))
            }
            at("POST", "members", "check") -> ok(JSONArray(strings(c.json.getJSONArray("emails")).map { email ->
                val user = users[email.lowercase()]
                JSONObject().put("email", email).put("avatar_url", user?.avatarUrl).put("display_name", user?.displayName)
                    .put("exists", user != null).put("domain_exists", email.substringAfter('@').lowercase() in domains)
            }))
            at("POST", "members", "search") -> {
                val keyword = c.json.getString("keyword")
                ok(JSONArray(users.values.filter { it.email.contains(keyword, true) || it.displayName.contains(keyword, true) }
                    .map { JSONObject().put("email", it.email).put("avatar_url", it.avatarUrl).put("display_name", it.displayName) }))
            }
            at("POST", "members", "*") -> withMember(c, id(1)) { addMembers(c, it) }
            at("DELETE", "members", "*") -> withMember(c, id(1)) { removeMembers(c, it) }
            at("GET", "members", "*") -> withMember(c, id(1)) { room -> ok(JSONArray(room.members.values.map { memberJson(it) })) }
            at("POST", "messages", "*") -> withMember(c, id(1)) { sendMessage(c, it) }
            at("PUT", "messages", "*", "*") -> withMessage(c, id(1), p[2]) { room, message -> editMessage(c, room, message) }
            at("DELETE", "messages", "*", "*") -> withMessage(c, id(1), p[2]) { room, message ->
                message.put("status", DELETED).put("update_time", time(now()))
                publish(room, c.me, "message", message)
                ok(JSONObject().put("is_deleted", true))
            }
            at("GET", "messages", "*", "*") -> withMessage(c, id(1), p[2]) { room, message -> ok(messageJson(room, message, true)) }
            at("GET", "messages", "*") -> withMember(c, id(1)) { room ->
                ok(JSONArray(ChatQuery.page(room.messages.map { messageJson(room, it, false) }, c.filters(), c.query("sort"), c.skip(), c.limit())))
            }
            at("GET", "messages") -> {
                val all = memberRooms(c.me).flatMap { room -> room.messages.map { messageJson(room, it, true) } }
                ok(JSONArray(ChatQuery.page(all, c.filters(), c.query("sort"), c.skip(), c.limit())))
            }
            at("POST", "comments", "*", "message", "*") -> withMessage(c, id(1), p[3]) { room, parent -> writeComment(c, room, parent) }
            at("PUT", "comments", "*", "*", "*") -> withComment(c, id(1), p[3]) { room, comment ->
                edit(comment, c.json)
                publish(room, c.me, "comment", comment)
                ok(JSONObject().put("is_updated", true))
            }
            at("DELETE", "comments", "*", "*", "*") -> withComment(c, id(1), p[3]) { room, comment ->
                comment.put("status", DELETED).put("update_time", time(now()))
                publish(room, c.me, "comment", comment)
                ok(JSONObject().put("is_deleted", true))
            }
            at("GET", "comments", "*", "*", "*") -> withComment(c, id(1), p[3]) { _, comment -> ok(comment) }
            at("GET", "comments", "*", "*") -> withMember(c, id(1)) { room ->
                val comments = room.comments.filter { it.getString("parent_object_id") == p[2] }
                ok(JSONArray(ChatQuery.page(comments, c.filters(), c.query("sort"), c.skip(), c.limit())))
            }
            at("POST", "comments", "*") -> withMember(c, id(1)) { openComment(c, it) }
            at("PUT", "reactions", "*", "*", "*") -> withItem(c, id(1), p[2], p[3]) { room, item ->
                react(c, room, p[2], item, JSONObject().put("email", c.me).put("type", c.json.getInt("type"))
                    .put("status", ACTIVE).put("data", c.json.opt("data")))
                ok(JSONObject().put("update_time", item.getString("update_time")))
            }
            at("DELETE", "reactions", "*", "*", "*") -> withItem(c, id(1), p[2], p[3]) { room, item ->
                val mine = reactions(item).firstOrNull { it.getString("email") == c.me } ?: JSONObject().put("email", c.me).put("type", 0)
                react(c, room, p[2], item, JSONObject(mine.toString()).put("status", DELETED))
                ok(JSONObject().put("is_deleted", true))
            }
            at("POST", "files", "upload", "*") -> withMember(c, id(2)) { upload(c, it) }
            at("GET", "files", "download", "*", "thumb", "*") -> withMember(c, id(2)) { bytes(it.files[p[4]]?.thumb) }
            at("GET", "files", "download", "*", "chat_room", "*") -> withMember(c, id(2)) {
                bytes(it.photo?.bytes?.takeIf { _ -> it.photoDigest == p[4] })
            }
            at("GET", "files", "download", "*", "*") -> withMember(c, id(2)) { bytes(it.files[p[3]]?.bytes) }
            at("GET", "files", "exist", "*", "*") -> withMember(c, id(2)) { room ->
                val found = room.files.entries.lastOrNull { it.value.name == p[3] }
                ok(JSONObject().put("result", found != null).put("file_name", p[3]).put("file_digest", found?.key)
                    .put("file_size", found?.value?.bytes?.size).put("verify", found?.let { VERIFIED }))
            }
            at("POST", "files", "delete", "temp", "*") -> withMember(c, id(3)) { room ->
                val temps = strings(c.json.getJSONArray("temp_digests"))
                val removed = temps.mapNotNull { room.pendingFiles.remove(it) }
                ok(JSONObject().put("result", 200).put("code", "ok").put("file_name", removed.firstOrNull()?.second?.name ?: "")
                    .put("file_digest", removed.firstOrNull()?.first ?: ""))
            }
            at("GET", "files", "list") -> {
                val entries = memberRooms(c.me).flatMap { fileEntries(it) }
                val page = ChatQuery.page(entries, c.filters(), c.query("sort"), c.skip(), c.limit(), "attachments.")
                ok(JSONObject().put("list", JSONArray(page)).put("total_count", entries.count { ChatQuery.matches(it, c.filters(), "attachments.") }))
            }
            at("GET", "mentions") -> {
                val mentions = memberRooms(c.me).flatMap { searchEntries(it) }.filter { entry ->
                    (0 until (entry.optJSONArray("mentions")?.length() ?: 0)).any {
                        entry.getJSONArray("mentions").getJSONObject(it).optString("email").equals(c.me, true)
                    }
                }
                ok(JSONArray(ChatQuery.page(mentions, c.filters(), c.query("sort"), c.skip(), c.limit())))
            }
            at("GET", "search", "messages") -> search(c, memberRooms(c.me))
            at("GET", "search", "messages", "room", "*") -> withMember(c, id(3)) { search(c, listOf(it)) }
            else -> MockResponse().setResponseCode(404)
        }
    }

    // ---- rooms and members

    private fun listRooms(c: Call): MockResponse {
        val rooms = memberRooms(c.me, includePending = true).map { roomJson(it, c.me) }
        return ok(JSONArray(ChatQuery.page(rooms, c.filters(), c.query("sort"), c.skip(), c.limit(), select = { it.getJSONObject("ChatRoom") })))
    }

    private fun channels(c: Call): MockResponse {
        val channels = rooms.values.filter { it.type == CHANNEL && it.accessRole == "all_member" }.map { roomJson(it, c.me) }
        return ok(JSONArray(ChatQuery.page(channels, c.filters(), c.query("sort"), c.skip(), c.limit(), select = { it.getJSONObject("ChatRoom") })))
    }

    private fun createRoom(c: Call): MockResponse {
        val body = c.json
        val primaryId = body.getString("primary_id")
        val type = body.getString("type")
        val name = body.getString("display_name")
        if (rooms.values.any { it.primaryId == primaryId }) return error(DUPLICATED_PRIMARY_ID)
        if (type == CHANNEL && isChannelName(name, null)) return error(DUPLICATED_DISPLAY_NAME)
        val t = now()
        val room = Room(nextRoomId++, primaryId, c.request.getHeader("Workspace-ID")?.toIntOrNull() ?: 0, type, t)
        room.displayName = name
        room.description = body.optString("description")
        room.accessRole = body.optString("access_role", "owner")
        room.members[c.me] = Member(c.me, "owner", ACTIVE, t)
        val invited = body.optJSONArray("members")?.let { members ->
            (0 until members.length()).map { members.getJSONObject(it) }.filter { it.getString("email").lowercase() != c.me }.map {
                val email = it.getString("email").lowercase()
                room.members[email] = Member(email, "member", if (it.optInt("status") == PENDING) PENDING else ACTIVE, t)
                email
            }
        }.orEmpty()
        rooms[room.id] = room
        system(room, c.me, "invite", invited)
        return ok(JSONObject().put("is_created", true).put("chat_room_id", room.id).put("primary_id", room.primaryId))
    }

    private fun formFields(c: Call): Map<String, Any> =
        c.parts().associate { if (it.name == "photo") it.name to StoredFile(it.fileName ?: it.name, it.bytes, it.contentType, null) else it.name to String(it.bytes) }

    private fun updateRoom(c: Call, room: Room, fields: Map<String, Any>): MockResponse {
        val change = JSONObject()
        (fields["display_name"] as? String)?.takeIf { it.isNotEmpty() && it != room.displayName }?.let {
            if (room.type == CHANNEL && isChannelName(it, room)) return error(DUPLICATED_DISPLAY_NAME)
            change.put("display_name", history(room.displayName, it))
            room.displayName = it
        }
        (fields["description"] as? String)?.takeIf { it != room.description }?.let {
            change.put("description", history(room.description, it))
            room.description = it
        }
        (fields["access_role"] as? String)?.takeIf { it.isNotEmpty() && it != room.accessRole }?.let {
            change.put("access_role", it)
            room.accessRole = it
        }
        (fields["archive"] as? String)?.toBooleanStrictOrNull()?.let {
            change.put("archive", it)
            room.archive = it
            sockets.send(room.active().map { m -> m.email }, "chat_room", JSONObject().put("chat_room_id", room.id).put("archive", it))
        }
        (fields["photo"] as? StoredFile)?.let {
            room.photo = it
            room.photoDigest = digest(it.bytes)
        }
        room.updatedAt = now()
        system(room, c.me, "update_chat_room", emptyList(), change)
        return ok(JSONObject().put("is_updated", true))
    }

    private fun convertRoom(c: Call, room: Room): MockResponse {
        val primaryId = c.json.getString("primary_id")
        val name = c.json.getString("display_name")
        if (rooms.values.any { it.primaryId == primaryId && it !== room }) return error(DUPLICATED_PRIMARY_ID)
        if (isChannelName(name, room)) return error(DUPLICATED_DISPLAY_NAME)
        val change = JSONObject().put("type", history(room.type, CHANNEL)).put("primary_id", history(room.primaryId, primaryId))
            .put("display_name", history(room.displayName, name))
        room.type = CHANNEL
        room.primaryId = primaryId
        room.displayName = name
        system(room, c.me, "convert_chat_room", emptyList(), change)
        return ok(JSONObject().put("is_converted", true))
    }

    private fun enterRoom(c: Call, room: Room): MockResponse {
        val open = room.type == CHANNEL && room.accessRole == "all_member" && !room.archive
        if (open) {
            room.members.getOrPut(c.me) { Member(c.me, "member", ACTIVE, now()) }.status = ACTIVE
            system(room, c.me, "enter", listOf(c.me))
        }
        return ok(JSONObject().put("email", c.me).put("is_entered", open).put("message", if (open) "entered" else "not allowed"))
    }

    private fun addMembers(c: Call, room: Room): MockResponse {
        val members = c.json.getJSONArray("members")
        val added = (0 until members.length()).map { members.getJSONObject(it) }.map {
            val email = it.getString("email").lowercase()
            val status = if (it.optInt("status") == PENDING) PENDING else ACTIVE
            room.members.getOrPut(email) { Member(email, "member", status, now()) }.status = status
            email
        }
        system(room, c.me, "invite", added)
        return ok(JSONArray(added.map { JSONObject().put("email", it).put("is_added", true).put("message", "added") }))
    }

    private fun removeMembers(c: Call, room: Room): MockResponse {
        val members = c.json.getJSONArray("members")
        val results = (0 until members.length()).map { members.getJSONObject(it).getString("email").lowercase() }.map { email ->
            val member = room.members[email]
            member?.status = LEFT
            email to (member != null)
        }
        system(room, c.me, "leave", results.filter { it.second }.map { it.first })
        return ok(JSONArray(results.map { JSONObject().put("email", it.first).put("is_deleted", it.second).put("message", "removed") }))
    }

    private fun isChannelName(name: String, except: Room?) =
        rooms.values.any { it !== except && it.type == CHANNEL && it.displayName.equals(name, true) }

    private fun history(old: String, new: String) = JSONObject().put("old", old).put("new", new)

    private fun memberRooms(email: String, includePending: Boolean = false) = rooms.values.filter {
        val status = it.members[email]?.status
        status == ACTIVE || (includePending && status == PENDING)
    }

    private fun unread(room: Room, member: Member): Boolean {
        val latest = room.messages.lastOrNull { it.getString("sender") != member.email }?.getString("message_id") ?: return false
        return member.lastMessageId.let { it == null || it < latest }
    }

    private fun memberJson(member: Member): JSONObject {
        val user = users[member.email]
        return JSONObject().put("avatar_url", user?.avatarUrl).put("type", member.type).put("display_name", user?.displayName)
            .put("email", member.email).put("status", member.status).put("created_at", time(member.createdAt))
            .put("last_message_id", member.lastMessageId)
    }

    private fun roomJson(room: Room, me: String): JSONObject {
        val last = room.messages.lastOrNull()
        val chatRoom = JSONObject().put("id", room.id).put("type", room.type).put("last_message_type", last?.getString("type"))
            .put("last_message", last?.let { messageJson(room, it, false) }).put("created_at", time(room.createdAt))
            .put("display_name", room.displayName).put("updated_at", time(room.updatedAt))
            .put("members", JSONArray(room.active().map { memberJson(it) })).put("access_role", room.accessRole)
            .put("description", room.description).put("photo_digest", room.photoDigest).put("archive", room.archive).put("status", ACTIVE)
        val key = JSONObject().put("chat_room_id", room.id).put("workspace_id", room.workspaceId).put("created_at", time(room.createdAt))
            .put("updated_at", time(room.updatedAt)).put("primary_id", room.primaryId)
        val member = room.members[me]?.let {
            JSONObject().put("type", it.type).put("status", it.status).put("config", JSONObject().put("push", it.push))
                .put("unread_message_exist", if (unread(room, it)) 1 else 0).put("favorite", it.favorite).put("favorite_order", it.favoriteOrder)
        }
        return JSONObject().put("ChatRoom", chatRoom).put("ChatRoomKey", key).put("Member", member ?: JSONObject.NULL)
    }

    // ---- messages and comments

    private fun messageJson(room: Room, message: JSONObject, withComments: Boolean): JSONObject {
        val json = JSONObject(message.toString())
        val id = message.getString("message_id")
        json.put("read_count", room.active().count { it.email != message.getString("sender") && (it.lastMessageId ?: "") >= id })
        if (withComments) {
            json.put("comments", JSONArray(room.comments.filter { it.getString("parent_object_id") == id && it.getInt("status") == ACTIVE }))
        }
        return json
    }

    private fun newMessage(room: Room, sender: String, type: String, t: Long) = JSONObject()
        .put("message_id", "m%013d".format(t)).put("chat_room_id", room.id).put("primary_id", room.primaryId)
        .put("content_id", "").put("sender", sender).put("content", "").put("type", type).put("status", ACTIVE)
        .put("create_time", time(t)).put("update_time", time(t)).put("comment_count", 0).put("reactions", JSONArray())

    /**
     * Stores a system message and pushes it to the room's members.
     */
    private fun system(room: Room, who: String, type: String, emails: List<String>, change: JSONObject? = null) {
        val t = now()
        val message = newMessage(room, who, "system", t)
            .put("system", JSONObject().put("type", type).put("who", who).put("emails", JSONArray(emails)).put("change", change ?: JSONObject.NULL))
        room.messages += message
        room.updatedAt = t
        sockets.send((room.active().map { it.email } + emails).distinct(), "system", message)
    }

    private fun sendMessage(c: Call, room: Room): MockResponse {
        val t = now()
        val message = newMessage(room, c.me, c.json.optString("type", "message"), t)
        for (key in listOf("content_id", "content", "text", "preview_url", "reply", "mentions")) message.put(key, c.json.opt(key))
        message.put("attachments", attachments(room, c.me, c.json.optJSONArray("attachments"), t))
        if ((message.optJSONArray("mentions")?.length() ?: 0) > 0) message.put("latest_mention_create_time", time(t))
        room.messages += message
        room.updatedAt = t
        room.members.getValue(c.me).lastMessageId = message.getString("message_id")
        val others = room.active().map { it.email } - c.me
        sockets.send(others, "message", message)
        sockets.send(others, "chat_room", JSONObject().put("chat_room_id", room.id).put("unread_message_exist", 1))
        return ok(messageJson(room, message, false))
    }

    private fun editMessage(c: Call, room: Room, message: JSONObject): MockResponse {
        if (message.getString("sender") != c.me) return error(NOT_ALLOWED)
        edit(message, c.json)
        message.put("attachments", attachments(room, c.me, c.json.optJSONArray("attachments"), now()))
        publish(room, c.me, "message", message)
        val edited = JSONObject()
        for (key in listOf("primary_id", "sender", "content", "type", "status", "preview_url")) edited.put(key, message.opt(key))
        return ok(JSONObject().put("is_updated", true).put("message", edited))
    }

    private fun edit(item: JSONObject, body: JSONObject) {
        for (key in listOf("content", "text", "preview_url", "attachments", "reply", "type", "mentions")) {
            if (body.has(key)) item.put(key, body.opt(key))
        }
        item.put("update_time", time(now()))
    }

    /**
     * Pushes a changed item to the room's other members.
     */
    private fun publish(room: Room, me: String, key: String, item: JSONObject) {
        room.updatedAt = now()
        sockets.send(room.active().map { it.email } - me, key, item)
    }

    private fun writeComment(c: Call, room: Room, parent: JSONObject): MockResponse {
        val t = now()
        val comment = JSONObject().put("comment_id", "c%013d".format(t)).put("chat_room_id", room.id)
            .put("parent_object_type", "message").put("parent_object_id", parent.getString("message_id"))
            .put("sender", c.me).put("status", ACTIVE).put("create_time", time(t)).put("update_time", time(t)).put("reactions", JSONArray())
        for (key in listOf("content_id", "type", "content", "text", "preview_url", "reply", "mentions")) comment.put(key, c.json.opt(key))
        comment.put("attachments", attachments(room, c.me, c.json.optJSONArray("attachments"), t))
        if ((comment.optJSONArray("mentions")?.length() ?: 0) > 0) comment.put("latest_mention_create_time", time(t))
        room.comments += comment
        parent.put("comment_count", parent.getInt("comment_count") + 1).put("latest_comment_create_time", time(t)).put("update_time", time(t))
        publish(room, c.me, "comment", comment)
        return ok(comment)
    }

    private fun openComment(c: Call, room: Room): MockResponse {
        val contentId = c.json.getString("content_id")
        val message = room.messages.firstOrNull { it.getString("type") == "mail" && it.getString("content_id") == contentId }
            ?: newMessage(room, c.me, "mail", now()).put("content_id", contentId).also { room.messages += it }
        return ok(messageJson(room, message, false))
    }

    private fun reactions(item: JSONObject): List<JSONObject> =
        item.optJSONArray("reactions")?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }.orEmpty()

    private fun react(c: Call, room: Room, objectType: String, item: JSONObject, reaction: JSONObject) {
        val others = reactions(item).filter { it.getString("email") != c.me }
        item.put("reactions", JSONArray(if (reaction.getInt("status") == ACTIVE) others + reaction else others))
        item.put("update_time", time(now()))
        val id = item.optString("comment_id").ifEmpty { item.getString("message_id") }
        sockets.send(room.active().map { it.email } - c.me, "reaction",
            JSONObject().put("reaction", reaction).put("object_id", id).put("object_type", objectType))
    }

    // ---- files

    /**
     * The attachments of a message or comment; a replacement uploaded under a temporary digest
     * takes its file's place now.
     */
    private fun attachments(room: Room, sender: String, attachments: JSONArray?, t: Long): JSONArray? {
        if (attachments == null) return null
        for (i in 0 until attachments.length()) {
            val attachment = attachments.getJSONObject(i)
            room.pendingFiles.remove(attachment.optString("temp_digest"))?.let { (digest, file) -> room.files[digest] = file }
            attachment.remove("temp_digest")
            attachment.put("sender", sender).put("chat_room_id", room.id).put("update_time", time(t))
        }
        return attachments
    }

    private fun upload(c: Call, room: Room): MockResponse {
        val parts = c.parts()
        val replaced = parts.firstOrNull { it.name == "digests" }?.let { JSONArray(String(it.bytes)) }
            ?.let { array -> (0 until array.length()).associate { array.getJSONObject(it).getString("file_name") to array.getJSONObject(it).getString("file_digest") } }
            .orEmpty()
        val files = parts.filter { it.name == "files" }
        val results = files.map { part ->
            val name = part.fileName ?: "file"
            val bytes = part.bytes
            val mimetype = part.contentType
            var digest = digest(bytes)
            var temp: String? = null
            val file = StoredFile(name, bytes, mimetype, null)
            if (!name.endsWith("_thumb")) {
                val old = replaced[name]
                if (old != null) {
                    temp = "temp-$digest"
                    room.pendingFiles[temp] = old to file
                    digest = old
                } else {
                    room.files[digest] = file
                }
                file.thumb = files.firstOrNull { it.fileName == "${name}_thumb" }?.bytes
                    ?: if (mimetype.startsWith("image/")) thumbnail(bytes) else null
            }
            JSONObject().put("result", "success").put("file_digest", digest).put("verify", VERIFIED).put("file_name", name)
                .put("mimetype", mimetype).put("file_size", bytes.size).put("temp_digest", temp)
        }
        return ok(JSONObject().put("result_list", JSONArray(results)))
    }

    /**
     * The image scaled to fit [THUMB_SIZE] pixels, as PNG; null when it is not an image.
     */
    private fun thumbnail(bytes: ByteArray): ByteArray? {
        val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: return null
        val scale = minOf(1.0, THUMB_SIZE.toDouble() / maxOf(image.width, image.height))
        val thumb = BufferedImage(maxOf(1, (image.width * scale).toInt()), maxOf(1, (image.height * scale).toInt()), BufferedImage.TYPE_INT_RGB)
        thumb.createGraphics().apply { drawImage(image, 0, 0, thumb.width, thumb.height, null) }.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(thumb, "png", it) }.toByteArray()
    }

    private fun fileEntries(room: Room): List<JSONObject> =
        (room.messages.map { it to "message" } + room.comments.map { it to "comment" }).filter { it.first.getInt("status") == ACTIVE }
            .flatMap { (item, type) ->
                val array = item.optJSONArray("attachments") ?: JSONArray()
                (0 until array.length()).map { i ->
                    JSONObject(array.getJSONObject(i).toString()).put("chat_room_id", room.id).put("type", type)
                        .put("object_id", item.optString("comment_id").ifEmpty { item.getString("message_id") })
                        .put("parent_object_id", item.opt("parent_object_id"))
                }
            }

    // ---- mentions and search

    private fun searchEntries(room: Room): List<JSONObject> =
        room.messages.filter { it.getString("type") != "system" }.map { JSONObject(it.toString()).put("object_id", it.getString("message_id")) } +
            room.comments.map { JSONObject(it.toString()).put("object_id", it.getString("comment_id")).put("primary_id", room.primaryId) }

    private fun search(c: Call, rooms: List<Room>): MockResponse {
        val all = rooms.flatMap { searchEntries(it) }
        val found = all.filter { ChatQuery.matches(it, c.filters()) }
        return ok(JSONObject().put("search_result", JSONArray(ChatQuery.page(found, emptyList(), c.query("sort"), c.skip(), c.limit())))
            .put("total_count", found.size))
    }

    // ---- websocket frames

    internal fun onFrame(email: String, key: String, json: JSONObject) = synchronized(this) {
        val room = rooms[json.optLong("chat_room_id")] ?: return@synchronized
        val others = room.active().map { it.email } - email
        when (key) {
            "read" -> {
                val messageId = json.getString("message_id")
                room.members[email]?.let { if ((it.lastMessageId ?: "") < messageId) it.lastMessageId = messageId }
                sockets.send(others, "read", JSONObject().put("who", email).put("message_id", messageId).put("chat_room_id", room.id))
                sockets.send(listOf(email), "chat_room", JSONObject().put("chat_room_id", room.id).put("unread_message_exist", 0))
            }
            "typing" -> sockets.send(others, "typing", JSONObject().put("chat_room_id", room.id).put("email", email))
        }
    }

    // ---- helpers

    private fun now(): Long {
        lastTime = maxOf(System.currentTimeMillis(), lastTime + 1)
        return lastTime
    }

    private fun time(millis: Long) = ChatQuery.time(millis)

    private fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun strings(array: JSONArray) = (0 until array.length()).map { array.getString(it) }

    private fun withRoom(id: Long, block: (Room) -> MockResponse): MockResponse = rooms[id]?.let(block) ?: error(ROOM_NOT_FOUND)

    private fun withMember(c: Call, id: Long, block: (Room) -> MockResponse): MockResponse = withRoom(id) { room ->
        if (room.members[c.me]?.status == ACTIVE) block(room) else error(NOT_ALLOWED)
    }

    private fun withMessage(c: Call, id: Long, messageId: String, block: (Room, JSONObject) -> MockResponse) = withMember(c, id) { room ->
        room.messages.firstOrNull { it.getString("message_id") == messageId }?.let { block(room, it) } ?: error(ITEM_NOT_FOUND)
    }

    private fun withComment(c: Call, id: Long, commentId: String, block: (Room, JSONObject) -> MockResponse) = withMember(c, id) { room ->
        room.comments.firstOrNull { it.getString("comment_id") == commentId }?.let { block(room, it) } ?: error(ITEM_NOT_FOUND)
    }

    private fun withItem(c: Call, id: Long, type: String, itemId: String, block: (Room, JSONObject) -> MockResponse) =
        if (type == "comment") withComment(c, id, itemId, block) else withMessage(c, id, itemId, block)

    private fun bytes(data: ByteArray?): MockResponse = if (data == null) {
        MockResponse().setResponseCode(404)
    } else {
        MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(data))
    }

    private fun ok(data: Any?): MockResponse = envelope(200, data)

    private fun error(code: Int): MockResponse = envelope(code, null)

    private fun envelope(code: Int, data: Any?): MockResponse {
        val total = (data as? JSONArray)?.length() ?: if (data == null) 0 else 1
        val body = JSONObject().put("code", code).put("message", if (code == 200) "ok" else "error $code").put("total", total)
            .put("data", data ?: JSONObject.NULL)
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    companion object {
        const val DUPLICATED_PRIMARY_ID = 4091
        const val DUPLICATED_DISPLAY_NAME = 4092
        const val ROOM_NOT_FOUND = 4041
        const val ITEM_NOT_FOUND = 4040
        const val NOT_ALLOWED = 4030
        internal const val LEFT = 0
        internal const val ACTIVE = 1
        internal const val PENDING = 2
        internal const val DELETED = 0
        private const val CHANNEL = "channel"
        private const val VERIFIED = "verified"
        private const val THUMB_SIZE = 64
    }
}
