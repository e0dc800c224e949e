// Stand-in for the DirectCloud storage server (test scope): app keys, users, tokens, folders with one
// "my" space per user and a shared space, files with their bytes, share links, download, viewer and
// thumbnail-zip URLs, all in memory behind a MockWebServer on 127.0.0.1.
package com.brivirix.server.cloud

import com.brivirix.hd3.domain.utils.MimeTable
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class DirectCloudServer : Dispatcher() {
    class Folder(val node: String, val dirSeq: String, val name: String, val parent: String?, val type: String, val owner: String?)
    class StoredFile(val seq: Long, val node: String, val name: String, val bytes: ByteArray, val creator: String, val datetime: String)
    class Link(val seq: Long, val password: String?, val expiration: String?, val limit: Int, var visits: Int = 0)
    private class Token(val user: String, val expireAt: Long)

    val server = MockWebServer().apply { dispatcher = this@DirectCloudServer }
    val appKeys = mutableMapOf<String, String>()
    private val users = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, Token>()
    val folders = linkedMapOf<String, Folder>()
    val files = linkedMapOf<Long, StoredFile>()
    val links = mutableMapOf<String, Link>()
    private val oneTime = mutableMapOf<String, List<Long>>()
    private val seq = AtomicLong(100)
    /** The device headers of the last request, as the server saw them. */
    @Volatile var lastDeviceId: String? = null

    init {
        folders["shared"] = Folder("shared", "1", "Shared", null, "shared", null)
    }

    val baseUrl: String get() = server.url("/").toString()

    /** Adds a user of [companyCode] with a personal ("my") space. */
    fun addUser(companyCode: String, id: String, password: String) = synchronized(this) {
        users["$companyCode/$id"] = password
        val node = "my-$id"
        folders[node] = Folder(node, "${seq.incrementAndGet()}", "My Space", null, "my", id)
    }

    /** Makes every token issued so far expire now. */
    fun expireTokens() = synchronized(this) { tokens.replaceAll { _, t -> Token(t.user, 0) } }

    fun filesIn(node: String) = synchronized(this) { files.values.filter { it.node == node } }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        lastDeviceId = request.getHeader("X-Device-Id")
        val path = request.requestUrl!!.encodedPath
        return when {
            path == "/auth/token" -> token(request.json())
            path.startsWith("/thumbs/") -> thumbs(path.substringAfterLast('/'))
            path.startsWith("/dl/") -> oneTime.remove(path.substringAfterLast('/'))?.let { bytes(files[it[0]]!!) } ?: MockResponse().setResponseCode(404)
            path.startsWith("/view/") -> view(path.substringAfterLast('/'))
            path.startsWith("/l/") -> link(path.substringAfterLast('/'), request.requestUrl!!.queryParameter("password"))
            else -> {
                val token = tokens[request.getHeader("Authorization")?.removePrefix("Bearer ")]
                if (token == null || token.expireAt < System.currentTimeMillis()) {
                    request.body.clear()
                    fail("01", "The access token is invalid or expired.")
                } else {
                    call(path, token.user, request)
                }
            }
        }
    }

    private fun call(path: String, user: String, request: RecordedRequest): MockResponse {
        if (path == "/files/upload") return upload(user, request.multipart())
        val body = request.json()
        return when (path) {
            "/folders" -> listFolders(user, body["path"] as String?)
            "/files" -> listFiles(user, body)
            "/folders/create" -> createFolder(user, body["node"] as String, body["name"] as String)
            "/files/thumbnails" -> thumbnails(user, body["path"] as String, body["fileSequences"] as String)
            "/files/download_url" -> readable(user, body) { ok("url" to "${baseUrl}dl/${ticket(listOf(it.seq))}") }
            "/files/download" -> readable(user, body, ::bytes)
            "/files/viewer" -> files[(body["file_seq"] as String).toLong()]?.takeIf { canRead(user, it.node) }
                ?.let { ok("url" to "${baseUrl}view/${ticket(listOf(it.seq))}") } ?: fail("4001", "No permission.")
            "/links/create" -> createLink(user, body)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun token(body: Map<String, Any?>): MockResponse {
        if (appKeys[body["service"]] == null || appKeys[body["service"]] != body["serviceKey"]) return fail("10", "Unknown application key.")
        val user = "${body["companyCode"]}/${body["id"]}"
        if (users[user] == null || users[user] != body["password"]) return fail("11", "Wrong id or password.")
        val token = UUID.randomUUID().toString()
        val expireAt = System.currentTimeMillis() + 3_600_000
        tokens[token] = Token(body["id"] as String, expireAt)
        return ok("access_token" to token, "expire" to 3600, "expire_timestamp" to expireAt / 1000)
    }

    private fun canRead(user: String, node: String): Boolean {
        var folder = folders[node] ?: return false
        while (folder.parent != null) folder = folders[folder.parent!!] ?: return false
        return folder.owner == null || folder.owner == user
    }

    private fun listFolders(user: String, node: String?): MockResponse {
        val list = if (node.isNullOrEmpty()) {
            folders.values.filter { it.parent == null && canRead(user, it.node) }
        } else {
            if (!canRead(user, node)) return fail("02", "No such folder.")
            folders.values.filter { it.parent == node }
        }
        return ok("lists" to list.map {
            mapOf("datetime" to now(), "dir_seq" to it.dirSeq, "name" to it.name, "node" to it.node, "parent_node" to it.parent, "type" to it.type)
        })
    }

    private fun listFiles(user: String, body: Map<String, Any?>): MockResponse {
        val node = body["path"] as String
        if (!canRead(user, node)) return fail("02", "No such folder.")
        val all = files.values.filter { it.node == node }.let { list ->
            if (body["sort"] == "date") list.sortedBy { it.seq } else list.sortedBy { it.name.lowercase() }
        }
        val offset = (body["offset"] as Double?)?.toInt() ?: 0
        val limit = (body["limit"] as Double?)?.toInt() ?: all.size
        val page = all.drop(offset).take(limit)
        return ok("total" to all.size, "lastPage" to (offset + page.size >= all.size), "lists" to page.map {
            mapOf("fileSeq" to it.seq, "name" to it.name, "datetime" to it.datetime, "creator" to it.creator,
                "extension" to it.name.substringAfterLast('.', ""), "size" to it.bytes.size, "sizetext" to sizeText(it.bytes.size.toLong()))
        })
    }

    private fun createFolder(user: String, node: String, name: String): MockResponse {
        if (!canRead(user, node)) return fail("02", "No such folder.")
        if (folders.values.any { it.parent == node && it.name == name }) return fail("03", "A folder of that name exists.")
        val folder = Folder("n${seq.incrementAndGet()}", "${seq.get()}", name, node, folders[node]!!.type, null)
        folders[folder.node] = folder
        return ok("name" to name, "node" to folder.node, "path" to "/${folders[node]!!.name}/$name")
    }

    private fun upload(user: String, part: Multipart): MockResponse {
        val node = part.fields["node"] ?: return fail("02", "No folder.")
        if (!canRead(user, node) || part.bytes == null) return fail("02", "No such folder.")
        val name = freeName(part.fileName!!) { n -> files.values.any { it.node == node && it.name == n } }
        val file = StoredFile(seq.incrementAndGet(), node, name, part.bytes, user, now())
        files[file.seq] = file
        return ok("name" to name, "file_seq" to file.seq, "extension" to name.substringAfterLast('.', ""),
            "size" to file.bytes.size, "sizetext" to sizeText(file.bytes.size.toLong()))
    }

    private fun thumbnails(user: String, node: String, seqs: String): MockResponse {
        val wanted = seqs.split(',').mapNotNull { files[it.trim().toLongOrNull()] }
        if (!canRead(user, node) || wanted.any { it.node != node }) return fail("4001", "No permission.")
        return ok("download_url" to "${baseUrl}thumbs/${ticket(wanted.map { it.seq })}")
    }

    private fun thumbs(ticket: String): MockResponse {
        val list = oneTime.remove(ticket) ?: return MockResponse().setResponseCode(404)
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            list.mapNotNull { files[it] }.forEach {
                out.putNextEntry(ZipEntry("${it.seq}-${it.name}"))
                // Each zip entry holds the stored file's whole bytes, not a scaled-down image as a
                // thumbnail service returns, so the entries in thumbs.zip are exactly as large as
                // the uploaded files.
                out.write(it.bytes)
                out.closeEntry()
            }
        }
        return MockResponse().setHeader("Content-Type", "application/zip")
            .setHeader("Content-Disposition", "attachment; filename=\"thumbs.zip\"").setBody(Buffer().write(zip.toByteArray()))
    }

    private fun readable(user: String, body: Map<String, Any?>, then: (StoredFile) -> MockResponse): MockResponse {
        val file = files[(body["file_seq"] as Double).toLong()]
        if (file == null || file.node != body["node"] || !canRead(user, file.node)) {
            // Refusals are plain JSON, without a charset.
            return MockResponse().setHeader("Content-Type", "application/json")
                .setBody("{\"success\":false,\"all\":\"You may not download this file.\"}")
        }
        return then(file)
    }

    private fun bytes(file: StoredFile) = MockResponse()
        .setHeader("Content-Type", MimeTable.getMimeType(file.name).takeIf { it != "application/json" } ?: "application/octet-stream")
        .setBody(Buffer().write(file.bytes))

    private fun view(ticket: String): MockResponse {
        val file = oneTime[ticket]?.let { files[it[0]] } ?: return MockResponse().setResponseCode(404)
        val type = MimeTable.getMimeType(file.name)
        val content = when {
            type.startsWith("text/") -> "<pre>${String(file.bytes).replace("<", "&lt;")}</pre>"
            type.startsWith("image/") -> "<img src=\"${baseUrl}dl/${ticket(listOf(file.seq))}\">"
            else -> "<a href=\"${baseUrl}dl/${ticket(listOf(file.seq))}\">${file.name}</a>"
        }
        return MockResponse().setHeader("Content-Type", "text/html").setBody("<html><title>${file.name}</title><body>$content</body></html>")
    }

    private fun createLink(user: String, body: Map<String, Any?>): MockResponse {
        val file = files[(body["target_seq"] as Double).toLong()]
        if (body["target_type"] != "file" || file == null || !canRead(user, file.node)) return fail("4001", "No permission.")
        val id = UUID.randomUUID().toString().take(8)
        links[id] = Link(file.seq, body["password"] as String?, body["expiration_date"] as String?, (body["limit_count"] as Double).toInt())
        return ok("url" to "${baseUrl}l/$id")
    }

    private fun link(id: String, password: String?): MockResponse {
        val link = links[id] ?: return MockResponse().setResponseCode(404)
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        return when {
            link.expiration != null && link.expiration < today -> MockResponse().setResponseCode(410)
            link.password != null && link.password != password -> MockResponse().setResponseCode(403)
            link.limit > 0 && link.visits >= link.limit -> MockResponse().setResponseCode(410)
            else -> bytes(files[link.seq]!!).also { link.visits++ }
        }
    }

    private fun ticket(seqs: List<Long>) = UUID.randomUUID().toString().also { oneTime[it] = seqs }

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    private fun ok(vararg fields: Pair<String, Any?>) = jsonResponse(mapOf("success" to true) + fields)

    private fun fail(code: String, message: String) = jsonResponse(mapOf("success" to false, "result_code" to code, "all" to message))
}
