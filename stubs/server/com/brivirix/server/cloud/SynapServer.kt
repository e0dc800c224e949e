// Stand-in for the Synap document-viewer servers (test scope): the Kolon gateway
// (/mail-attach/api/change) and viewer (/SynapDocViewServer/...), and a Rework gateway and viewer at
// any paths. It keeps the attachments it may convert, converts them to HTML and hands out keys that
// the status and viewer calls answer for until they expire; in memory, on 127.0.0.1.
package com.brivirix.server.cloud

import com.brivirix.hd3.domain.utils.MimeTable
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.Base64
import java.util.UUID

class SynapServer(private val gatewayPath: String = "/gateway/key", private val viewerPath: String = "/viewer") : Dispatcher() {
    /**
     * An attachment the mail server holds for [loginId]: found by its Exchange id, or by the mail's
     * Internet message id (or the event's uid and instance) and the file name.
     */
    class Attachment(
        val loginId: String,
        val password: String,
        val fileName: String,
        val bytes: ByteArray,
        val ewsId: String? = null,
        val messageId: String? = null,
        val calUid: String? = null,
        val instanceId: String? = null,
    )

    private class Document(val html: String, var expired: Boolean = false)

    val server = MockWebServer().apply { dispatcher = this@SynapServer }
    val attachments = mutableListOf<Attachment>()
    private val documents = mutableMapOf<String, Document>()
    /** How many conversions (new keys) were made. */
    var conversions = 0
        private set

    /** The address without a trailing slash. */
    val hostUrl: String get() = server.url("/").toString().trimEnd('/')

    /** Forgets every key, as the viewer does when its cache is cleared. */
    fun expireKeys() = synchronized(this) { documents.values.forEach { it.expired = true } }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val path = request.requestUrl!!.encodedPath
        return when {
            request.method == "POST" && (path == "/mail-attach/api/change" || path == gatewayPath) -> key(request.json())
            path.startsWith("/SynapDocViewServer/status/") || path.startsWith("$viewerPath/status/") -> status(path.substringAfterLast('/'))
            path == "/SynapDocViewServer/viewer/doc.html" -> view(request.requestUrl!!.queryParameter("key"))
            path.startsWith("$viewerPath/view/") -> view(path.substringAfterLast('/'))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun key(body: Map<String, Any?>): MockResponse {
        @Suppress("UNCHECKED_CAST")
        val account = body["account"] as Map<String, Any?>? ?: return MockResponse().setResponseCode(400)
        val found = attachments.firstOrNull { a ->
            a.loginId == account["loginId"] && a.fileName == body["fileName"] &&
                (if (body["attachmentId"] != null) a.ewsId == body["attachmentId"]
                else a.messageId == body["internetMessageId"] && a.calUid == body["calUid"] && a.instanceId == body["instanceId"])
        }
        if (found != null && found.password != account["password"]) return MockResponse().setResponseCode(401)
        if (found == null) return jsonResponse(mapOf("key" to null))
        val type = MimeTable.getMimeType(found.fileName)
        // Conversion here only wraps the attachment: text becomes escaped <pre>, an image an
        // inline base64 data URL, and any other type just its file name and byte count, whereas a
        // document viewer renders the document's content.
        val html = when {
            type.startsWith("text/") -> "<pre>${String(found.bytes).replace("<", "&lt;")}</pre>"
            type.startsWith("image/") -> "<img src=\"data:$type;base64,${Base64.getEncoder().encodeToString(found.bytes)}\">"
            else -> "<p>${found.fileName} (${found.bytes.size} bytes)</p>"
        }
        val key = UUID.randomUUID().toString()
        documents[key] = Document("<html><title>${found.fileName}</title><body>$html</body></html>")
        conversions++
        return jsonResponse(mapOf("key" to key))
    }

    private fun status(key: String): MockResponse {
        val doc = documents[key]
        return if (doc == null || doc.expired) MockResponse().setResponseCode(404) else jsonResponse(mapOf("id" to "job-${key.take(8)}"))
    }

    private fun view(key: String?): MockResponse {
        val doc = documents[key]?.takeUnless { it.expired } ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", "text/html").setBody(doc.html)
    }
}
