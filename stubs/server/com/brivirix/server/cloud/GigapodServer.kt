// Stand-in for a GIGAPOD storage server (test scope): users, cookie sessions (a call without a valid
// session gets a 200 text/html login page), folders with create/upload rights, files with their
// bytes and share links, in memory behind a MockWebServer on 127.0.0.1.
package com.brivirix.server.cloud

import com.brivirix.hd3.domain.utils.MimeTable
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class GigapodServer : Dispatcher() {
    class Folder(val id: String, val name: String, val parent: String?, val create: Boolean, val upload: Boolean)
    class StoredFile(val id: String, val folder: String, val name: String, val bytes: ByteArray, val datetime: String)
    class Link(val fileId: String, var password: String?, var downdate: String, var unlimited: Boolean, var limit: Int, var uses: Int = 0)

    val server = MockWebServer().apply { dispatcher = this@GigapodServer }
    private val users = mutableMapOf<String, String>()
    private val sessions = mutableMapOf<String, String>()
    val folders = linkedMapOf<String, Folder>()
    val files = linkedMapOf<String, StoredFile>()
    val links = mutableMapOf<String, Link>()
    /** Whether folders may be made at the top level. */
    var rootCreate = true
    private val seq = AtomicLong(500)

    val baseUrl: String get() = server.url("/").toString()

    fun addUser(id: String, password: String) = synchronized(this) { users[id] = password }

    fun addFolder(name: String, parent: String? = null, create: Boolean = true, upload: Boolean = true) = synchronized(this) {
        Folder("f${seq.incrementAndGet()}", name, parent, create, upload).also { folders[it.id] = it }
    }

    /** Ends every session, as an idle timeout would. */
    fun expireSessions() = synchronized(this) { sessions.clear() }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val path = request.requestUrl!!.encodedPath
        if (path == "/login") return login(request)
        if (path.startsWith("/s/")) return link(path.substringAfterLast('/'), request.requestUrl!!.queryParameter("password"))
        val session = request.getHeader("Cookie")?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("GSESSION=") }?.substringAfter("=")
        if (session == null || sessions[session] == null) {
            request.body.clear()
            return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html><body><form action=\"/login\"></form></body></html>")
        }
        return when (path) {
            "/logout" -> { sessions.remove(session); jsonResponse(mapOf("success" to true)) }
            "/folders" -> jsonResponse(children(request.param("node")).map {
                mapOf("data" to it.name, "attr" to mapOf("id" to it.id, "type" to "folder", "create" to it.create, "upload" to it.upload))
            })
            "/list" -> list(request.param("node")!!)
            "/folders/create" -> createFolder(request.param("parent"), request.param("name")!!)
            "/upload" -> upload(request.multipart())
            "/download" -> files[request.param("id")]?.let { download(it) } ?: MockResponse().setResponseCode(404)
            "/links/create" -> createLink(request)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun login(request: RecordedRequest): MockResponse {
        val id = request.param("id")
        if (users[id] == null) return jsonResponse(mapOf("success" to false, "authenticationError" to "UnknownUser", "all" to "No such user."))
        if (users[id] != request.param("password")) return jsonResponse(mapOf("success" to false, "authenticationError" to "WrongPassword", "all" to "Wrong password."))
        val session = UUID.randomUUID().toString()
        sessions[session] = id!!
        return jsonResponse(mapOf("success" to true)).addHeader("Set-Cookie", "GSESSION=$session; Path=/; HttpOnly")
    }

    private fun children(parent: String?) = folders.values.filter { it.parent == parent }

    private fun list(node: String): MockResponse {
        if (folders[node] == null) return MockResponse().setResponseCode(404)
        return jsonResponse(mapOf(
            "node" to node,
            "folders" to children(node).map { mapOf("name" to it.name, "datetime" to now(), "node" to it.id, "nodeh" to "h${it.id}", "type" to "folder") },
            "files" to files.values.filter { it.folder == node }.map {
                mapOf("id" to it.id, "name" to it.name, "size" to it.bytes.size, "sizetext" to sizeText(it.bytes.size.toLong()),
                    "datetime" to it.datetime, "extension" to it.name.substringAfterLast('.', ""))
            }
        ))
    }

    private fun createFolder(parent: String?, name: String): MockResponse {
        val allowed = if (parent == null) rootCreate else folders[parent]?.create == true
        if (!allowed) return MockResponse().setResponseCode(403)
        children(parent).firstOrNull { it.name == name }?.let { return jsonResponse(mapOf("node" to it.id, "name" to it.name)) }
        val folder = Folder("f${seq.incrementAndGet()}", name, parent, true, true)
        folders[folder.id] = folder
        return jsonResponse(mapOf("node" to folder.id, "name" to name))
    }

    private fun upload(part: Multipart): MockResponse {
        val folder = folders[part.fields["node"]]
        if (folder == null || !folder.upload || part.bytes == null) return MockResponse().setResponseCode(403)
        val name = freeName(part.fileName!!) { n -> files.values.any { it.folder == folder.id && it.name == n } }
        val file = StoredFile("d${seq.incrementAndGet()}", folder.id, name, part.bytes, now())
        files[file.id] = file
        return jsonResponse(mapOf("id" to file.id, "name" to name, "size" to file.bytes.size, "sizeText" to sizeText(file.bytes.size.toLong())))
    }

    private fun download(file: StoredFile) = MockResponse().setHeader("Content-Type", MimeTable.getMimeType(file.name))
        .setHeader("Content-Disposition", "attachment; filename=\"${file.name}\"").setBody(Buffer().write(file.bytes))

    private fun createLink(request: RecordedRequest): MockResponse {
        val file = files[request.param("id")]
        if (request.param("kind") != "f" || file == null) return jsonResponse(mapOf("success" to false, "all" to "No such file."))
        val linkId = request.param("linkid") ?: UUID.randomUUID().toString().take(8)
        val link = links.getOrPut(linkId) { Link(file.id, null, "", true, 0) }
        link.password = request.param("password")?.ifEmpty { null }
        link.downdate = request.param("downdate") ?: ""
        link.unlimited = request.param("expdate_unlimited") == "1"
        link.limit = request.param("downcount")?.toIntOrNull() ?: 0
        return jsonResponse(mapOf("success" to true, "server" to baseUrl.trimEnd('/'), "linkpath" to "/s/$linkId", "linkid" to linkId))
    }

    private fun link(id: String, password: String?): MockResponse {
        val link = links[id] ?: return MockResponse().setResponseCode(404)
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        return when {
            !link.unlimited && link.downdate < today -> MockResponse().setResponseCode(410)
            link.password != null && link.password != password -> MockResponse().setResponseCode(403)
            link.limit > 0 && link.uses >= link.limit -> MockResponse().setResponseCode(410)
            else -> download(files[link.fileId]!!).also { link.uses++ }
        }
    }

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
}
