/*
 * Tests the chat file flow: upload with progress, sending a file in a message, download, lookup by
 * name, browsing by kind, previews, and replacing a file. Every test runs joined first, which sets
 * roomId for all the helpers. picked writes bytes under app.root so that fileUpload can read them
 * through a file Uri. Assertions check both the server's room state and the app's local copies.
 * Local copies are deleted before a download so that the bytes must come from the server.
 */
package chat

import android.net.Uri
import com.brivirix.hd3.domain.chat.FileKind
import com.brivirix.hd3.domain.model.chat.ChatDownloadType
import com.brivirix.hd3.domain.model.chat.ChatResult
import com.brivirix.hd3.domain.model.chat.ChatRoomIdentity
import com.brivirix.hd3.domain.model.chat.ChatUploadFile
import com.brivirix.hd3.domain.model.chat.MessageWithMentions
import com.brivirix.hd3.domain.model.chat.ReplaceFile
import com.lansavik.foundation.model.browse.BrowseQueryParams
import com.lansavik.foundation.model.browse.BrowseRange
import com.lansavik.foundation.model.browse.BrowserMode
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatFileTest : ChatTestBase() {
    /**
     * This is 0 until joined runs, and upload and the assertions read it.
     */
    private var roomId = 0L

    /**
     * Creates a room owned by LEE with ME in it and loads it with getRoom, so later lookups
     * through app.chat.rooms find the room.
     */
    private fun joined() = runBlocking {
        roomId = roomOf(LEE, "Files", listOf(ME))
        chat.getRoom(roomId)
    }

    /**
     * Overwrites any file of the same name, so the replace test can pick doc.txt three times with
     * different contents.
     */
    private fun picked(name: String, bytes: ByteArray) = File(app.root, name).apply { writeBytes(bytes) }

    /**
     * Forwards only the written count from each progress callback. The !! makes a null result
     * throw instead of returning.
     */
    private fun upload(file: File, type: String, replace: ReplaceFile? = null, progress: (Long) -> Unit = {}) = runBlocking {
        chat.fileUpload(ChatUploadFile(roomId, file.name, Uri.fromFile(file), type, null, null), null, replace) { written, _ -> progress(written) }!!
    }

    /**
     * An empty query selects Browser mode and any other text selects Query mode.
     */
    private fun page(query: String = "") =
        BrowseQueryParams(if (query.isEmpty()) BrowserMode.Browser else BrowserMode.Query, query, null, BrowseRange(0), 10)

    /** C9: a picked file is uploaded and kept locally, sent in a message, downloaded again and listed. */
    @Test
    fun `C9 a file is uploaded, sent, downloaded and listed`() = runBlocking {
        joined()
        val picked = picked("notes.txt", "hello file".toByteArray())
        var written = 0L

        val remote = upload(picked, "text/plain") { written = it }

        assertEquals("hello file", String(server.rooms.getValue(roomId).files.getValue(remote.key).bytes))
        // The counted progress only has to exceed the 10-byte file's length; it is not required to
        // equal it.
        assertTrue(written > picked.length())
        assertTrue(chat.existFile(roomId, remote.key))
        val identity = ChatRoomIdentity(app.accounts.getWorkspaceAccount(), app.chat.rooms.getChatRoom(roomId)!!, -1)
        // The server records the send as a message of type "file" whose first attachment's
        // file_digest is the upload key.
        assertEquals(ChatResult.Success, chat.messageApi.sendMessage(identity, "p-Files", MessageWithMentions("", null), listOf(remote), null))
        val sent = server.rooms.getValue(roomId).messages.last()
        assertEquals(listOf("file", remote.key), listOf(sent.getString("type"), sent.getJSONArray("attachments").getJSONObject(0).getString("file_digest")))

        // Removing the kept copy forces fileDownload to fetch the bytes from the server.
        app.files.createChatFile(roomId, remote.key).delete()
        val downloaded = chat.fileDownload(roomId, remote.key, ChatDownloadType.File, null, null)
        assertEquals("hello file", downloaded.newBufferedInputStream().use { String(it.readBytes()) })
        // existFileOrNull matches by file name, so an unknown name gives null.
        assertEquals(remote.key, chat.existFileOrNull(roomId, "notes.txt")!!.key)
        assertNull(chat.existFileOrNull(roomId, "other.txt"))
        // The text file is listed under Files but not under PhotoVideo, and a query that matches
        // no name gives an empty page.
        assertEquals(listOf("notes.txt"), chat.browseFiles(roomId, FileKind.Files, page()).items.map { it.fileName })
        assertTrue(chat.browseFiles(roomId, FileKind.PhotoVideo, page()).items.isEmpty())
        assertTrue(chat.browseFiles(roomId, FileKind.Files, page("zzz")).items.isEmpty())
    }

    /** C9: an image's preview is the server's small copy; a file without one falls back to the file. */
    @Test
    fun `previews come from the server's thumbnail or else the file`() = runBlocking {
        joined()
        // A blank 200 by 100 PNG, so the preview can be checked against a known 2:1 shape.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val image = upload(picked("photo.png", png), "image/png")
        val text = upload(picked("plain.txt", "just text".toByteArray()), "text/plain")

        app.files.createChatFile(roomId, image.key).delete()
        val preview = ImageIO.read(chat.downloadPreviewImage(roomId, image.key, "image/png", false))
        // The server's small copy is 64 by 32, keeping the source's 2:1 ratio, and it is then
        // recorded as stored locally.
        assertEquals(64 to 32, preview.width to preview.height)
        assertTrue(chat.existPreviewImage(roomId, image.key))

        app.files.createChatFile(roomId, text.key).delete()
        // A file with no server thumbnail yields its own bytes as the preview, and no preview is
        // recorded for it.
        assertEquals("just text", chat.downloadPreviewImage(roomId, text.key, "text/plain", false).use { String(it.readBytes()) })
        assertFalse(chat.existPreviewImage(roomId, text.key))
    }

    /** C9: an upload that replaces a file waits under a temporary digest until it is sent or cancelled. */
    @Test
    fun `a replacing upload is staged until it is sent or cancelled`() = runBlocking {
        joined()
        val first = upload(picked("doc.txt", "v1".toByteArray()), "text/plain")

        // Replacing returns the same key but leaves v1 stored; the new bytes wait as a pending
        // file under replaceFileKey.
        val second = upload(picked("doc.txt", "v2".toByteArray()), "text/plain", ReplaceFile(first.key))

        val room = server.rooms.getValue(roomId)
        assertEquals(first.key, second.key)
        assertEquals("v1", String(room.files.getValue(first.key).bytes))
        // Cancelling by the temporary key empties the server's pendingFiles.
        assertTrue(chat.fileUploadCancel(roomId, listOf(second.replaceFileKey!!)))
        assertTrue(room.pendingFiles.isEmpty())

        // Sending a message that carries a staged replacement commits it, so the original key then
        // holds v3.
        val third = upload(picked("doc.txt", "v3".toByteArray()), "text/plain", ReplaceFile(first.key))
        val identity = ChatRoomIdentity(app.accounts.getWorkspaceAccount(), app.chat.rooms.getChatRoom(roomId)!!, -1)
        chat.messageApi.sendMessage(identity, "p-Files", MessageWithMentions("new version", null), listOf(third), null)
        assertEquals("v3", String(room.files.getValue(first.key).bytes))
    }
}
