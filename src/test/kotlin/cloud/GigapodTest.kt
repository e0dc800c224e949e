/*
 * Runs the cloud-drive manager and its picker end to end against an okhttp MockWebServer held by
 * GigapodServer. Every test starts that server, adds one user, builds a CloudApp on the server's
 * base URL and logs the manager in before the test body runs. Tests then seed folders and files
 * straight into the server's maps, call the manager or a picker that the app builds from it, and
 * check both the returned models and the server's state. Between calls, tests expire sessions,
 * rewrite download headers or clear folder rights on the server to reach the failure paths.
 */
package cloud

import com.brivirix.app.App
import com.brivirix.app.cloud.CloudApp
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.cloudstorage.AttachmentLinkShareOptions
import com.brivirix.hd3.domain.model.cloudstorage.FilesUploadRequest
import com.brivirix.hd3.domain.model.cloudstorage.UploadFile
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.FileLinkParameters
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodLoginParameters
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodPickerFile
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodPickerFolder
import com.brivirix.hd3.domain.model.cloudstorage.pickerinterface.BasePickerFile
import com.brivirix.hd3.domain.model.drive.DriveUploadFile
import com.brivirix.hd3.domain.model.drive.JiranCloudStorageShareLink
import com.brivirix.hd3.domain.platform.cypher.file.LocalFile
import com.brivirix.hd3.domain.platform.cypher.file.MemoryInputFile
import com.brivirix.server.cloud.GigapodServer
import com.brivirix.service.cloudstorage.GigapodManagerImpl
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * GIGAPOD jobs D8–D11 through GigapodManagerImpl and GigapodPickerAPI as the app builds them,
 * against the GIGAPOD stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class GigapodTest {
    /**
     * JUnit makes a new instance for each test, so seeded folders, files and sessions never carry
     * over from one test to the next.
     */
    private val server = GigapodServer()
    private lateinit var app: CloudApp
    private lateinit var manager: GigapodManagerImpl
    /**
     * Used for the login in setUp and again for refreshCookie, and d8_session checks that the app
     * preferences hold exactly this value.
     */
    private val login = GigapodLoginParameters("kim", "pw")

    @Before
    fun setUp() {
        // Started before anything else so the app below is built against a server that is already
        // listening.
        server.server.start()
        server.addUser("kim", "pw")
        app = CloudApp(App(RuntimeEnvironment.getApplication(), ""), "", server.baseUrl)
        manager = app.gigapodManager()
        // Every test begins with a live session, and tests that need a logged-out or expired state
        // set it up themselves.
        runBlocking { manager.login(login) }
    }

    @After
    fun tearDown() = server.server.shutdown()

    /**
     * A new client with OkHttp's default cookie handling keeps no session cookies, so share links
     * are fetched without the manager's login.
     */
    private fun get(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()

    /**
     * Runs the suspending block and returns the NFALException it throws after checking its
     * errorCode. A block that returns normally fails the test, and any other exception type passes
     * through unchanged.
     */
    private fun expectError(code: NFALErrorCode, block: suspend () -> Unit): NFALException {
        try {
            runBlocking { block() }
        } catch (e: NFALException) {
            assertEquals(code, e.errorCode)
            return e
        }
        fail("expected $code")
        // Never reached because fail throws, but it lets the function type-check as returning
        // NFALException.
        throw AssertionError()
    }

    /**
     * Writes the file straight into the server's map under the id "d-" plus its name, so storing
     * the same name twice replaces the first entry. The write holds the server object's monitor.
     */
    private fun store(folder: String, name: String, text: String) = synchronized(server) {
        GigapodServer.StoredFile("d-$name", folder, name, text.toByteArray(), "2026-01-01 10:00:00").also { server.files[it.id] = it }
    }

    /** D8: log-in keeps the session, log-out ends it, refreshCookie starts a new one. */
    @Test
    fun d8_session() = runBlocking<Unit> {
        assertEquals(login, app.preferences.gigapodLogin)
        server.addFolder("Work")
        assertEquals(listOf("Work"), manager.getFolderList(null).map { it.name })
        // Once logged out, the next listing must fail with ErrorNeedLogin, and refreshCookie with
        // the same credentials must give a working session again.
        manager.logout()
        expectError(NFALErrorCode.ErrorNeedLogin) { manager.getFolderList(null) }
        manager.refreshCookie(login)
        assertEquals(1, manager.getFolderList(null).size)
        // A wrong password is reported differently on the two paths. login gives ErrorResponse
        // carrying the server's error name, while refreshCookie gives ErrorNeedLogin.
        val refused = expectError(NFALErrorCode.ErrorResponse) { manager.login(GigapodLoginParameters("kim", "bad")) }
        assertEquals("WrongPassword", refused.errorCodeName)
        expectError(NFALErrorCode.ErrorNeedLogin) { manager.refreshCookie(GigapodLoginParameters("kim", "bad")) }
    }

    /** D8 rule: after the session expires the picker logs in again once and lists the folder. */
    @Test
    fun d8_expiredSessionLogsInAgain() = runBlocking<Unit> {
        val work = server.addFolder("Work")
        store(work.id, "a.txt", "a")
        // Ends every session on the server. The manager's own call does not recover, and that is
        // what sets it apart from the picker call on the next line.
        server.expireSessions()
        expectError(NFALErrorCode.ErrorNeedLogin) { manager.getFolderAndFileList(work.id) }
        assertEquals(listOf("a.txt"), app.gigapodPicker(manager).getFolderList(work.id).map { it.name })
    }

    /** D9: root folders with their rights, a folder's folders and files, the saved picker path. */
    @Test
    fun d9_browse() = runBlocking<Unit> {
        val work = server.addFolder("Work")
        // A second root folder without upload or create rights, so the roots report isUploadable
        // as true and then false, in creation order.
        server.addFolder("Archive", upload = false, create = false)
        val sub = server.addFolder("Plans", parent = work.id)
        store(work.id, "b.txt", "bb")
        // The listing returns subfolders and files separately, and a file's size is its byte
        // count: 2 for "bb".
        val listed = manager.getFolderAndFileList(work.id)
        assertEquals(listOf("Plans"), listed.folders.map { it.name })
        assertEquals(2L, listed.files.single().size)

        val picker = app.gigapodPicker(manager)
        val roots = picker.getFolderList(null).map { it as GigapodPickerFolder }
        assertEquals(listOf(true, false), roots.map { it.folder!!.isUploadable })
        // Inside a folder the picker lists subfolders before files, so index 0 is Plans and index
        // 1 is b.txt.
        val inWork = picker.getFolderList(work.id)
        assertEquals(sub.id, (inWork[0] as GigapodPickerFolder).folder!!.node)
        val file = inWork[1] as GigapodPickerFile
        assertEquals(work.id, file.parentNode)
        // The picker formats sizes for display, so 2 bytes become "2 B".
        assertEquals("2 B", file.file!!.sizeText)

        // The path starts at the picker's root entry. Opening Work, then Plans, then Work again
        // must cut it back to root and Work, so going back to an ancestor drops every entry after
        // it.
        val path = mutableListOf<BasePickerFile>(picker.getRootFolder())
        picker.updateFolderPath(roots[0], path)
        picker.updateFolderPath(inWork[0], path)
        picker.updateFolderPath(roots[0], path)
        assertEquals(listOf("GIGAPOD", "Work"), picker.getSavedFolderPathList().map { it.name })
    }

    /** D10: a download is saved in the cache under the name the server gives, or its node when none is given. */
    @Test
    fun d10_download() = runBlocking<Unit> {
        val work = server.addFolder("Work")
        val stored = store(work.id, "plan.txt", "step one")
        // The downloaded file is saved under the name from the Content-Disposition header, here
        // plan.txt.
        val saved = File(manager.downloadFile(stored.id).uri.path!!)
        assertEquals("plan.txt", saved.name)
        assertEquals("step one", saved.readText())
        val item = app.gigapodPicker(manager).getFolderList(work.id).single()
        assertEquals("step one", File(app.gigapodPicker(manager).downloadFile(item)!!.path!!).readText())
        // Wraps the server's own dispatcher and replaces any Content-Disposition with a bare
        // "attachment" that has no file name, which forces the fallback name.
        server.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = server.dispatch(request).apply {
                if (headers["Content-Disposition"] != null) setHeader("Content-Disposition", "attachment")
            }
        }
        val unnamed = File(manager.downloadFile(stored.id).uri.path!!)
        // The same node is downloaded again, and its name is now the node id d-plan.txt while the
        // content stays the same.
        assertEquals(stored.id to "step one", unnamed.name to unnamed.readText())
    }

    /** D11: attachments go to one "Attachments" folder and come back as working links. */
    @Test
    fun d11_uploadAndLinks() = runBlocking<Unit> {
        // A real file in the cache, so LocalFile has a content URI that the returned link must
        // carry back.
        val file = File(app.context.cacheDir, "memo.txt").apply { writeText("memo") }
        // Sessions are expired before the upload, yet the upload and link creation must still
        // succeed.
        server.expireSessions()
        val options = AttachmentLinkShareOptions(downloadLimit = 1, password = "pw")
        // The failure callback rethrows, so a per-file error fails the test, and single() requires
        // exactly one link for the one file.
        val link = manager.uploadFilesAndCreateLinks(listOf(DriveUploadFile("memo.txt", LocalFile(file))), options, { _, _ -> }, { _, e -> throw e })
            .single() as JiranCloudStorageShareLink
        assertEquals(LocalFile(file).contentUri, link.contentUri)
        // The server applies the share options. No password gives 403, the right password returns
        // the content and uses up the one allowed download, and the next fetch gets 410.
        assertEquals(403, get(link.path).code)
        assertEquals("memo", get(link.path + "?password=pw").body!!.string())
        assertEquals(410, get(link.path + "?password=pw").code)
        // Asking for the attachments directory after the upload reuses the folder the upload made,
        // so only one folder has that name.
        val attachments = manager.getAttachmentsDirectory()!!
        assertEquals(1, server.folders.values.count { it.name == "Attachments" })

        // A second upload with an existing name into the same folder gets a numbered name:
        // memo.txt becomes memo (1).txt.
        val uploaded = manager.uploadFiles(FilesUploadRequest(attachments.node, listOf(UploadFile("memo.txt", MemoryInputFile(ByteArray(3))))), { _, _ -> }, { _, _ -> })
        assertEquals("memo (1).txt", uploaded.single().name)
        val picker = app.gigapodPicker(manager)
        assertEquals("2 B", picker.uploadFile(attachments.node, "p.txt", MemoryInputFile("pp".toByteArray()))!!.sizeText)
        // Passing the earlier link id with default options returns the same URL but resets its
        // rules: the URL that last returned 410 now serves the content without a password.
        val created = picker.createFileLink("memo.txt", link.uploadedNode, null, link.linkId, AttachmentLinkShareOptions())!!
        assertEquals(link.path, created.url)
        assertEquals("memo", get(created.url).body!!.string())
        // A link made from raw FileLinkParameters with these values is unusable at once, and its
        // URL is the server part followed by linkpath.
        val expired = manager.createFileLink(FileLinkParameters("f", null, link.uploadedNode, null, "2000-01-01", "", "0", null))!!
        assertEquals(410, get(expired.server + expired.linkpath).code)
    }

    /** D11 rule: no upload into a folder without upload rights, and no Attachments where none may be made. */
    @Test
    fun d11_folderWithoutUploadRights() = runBlocking<Unit> {
        val archive = server.addFolder("Archive", upload = false, create = false)
        // The picker reports an upload into a folder without upload rights as ErrorNetworkIssue.
        expectError(NFALErrorCode.ErrorNetworkIssue) { app.gigapodPicker(manager).uploadFile(archive.id, "x.txt", MemoryInputFile(ByteArray(1))) }
        // Forbids creating folders at the root, so no attachments folder can be made. The link
        // upload then returns an empty list instead of throwing, and no file reaches the server.
        server.rootCreate = false
        val links = manager.uploadFilesAndCreateLinks(listOf(DriveUploadFile("x.txt", MemoryInputFile(ByteArray(1)))), AttachmentLinkShareOptions(), { _, _ -> }, { _, _ -> })
        assertTrue(links.isEmpty())
        assertFalse(server.files.values.any { it.name == "x.txt" })
    }
}
