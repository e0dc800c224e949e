/*
 * Exercises the DirectCloud manager and its picker against an in-process DirectCloud server,
 * covering login, browsing, the attachments folder, uploads and cancelling, share links,
 * downloads, the viewer and thumbnails. setUp starts the server, registers the app key and two
 * users, builds the CloudApp and logs in as kim, so every test starts with a stored token. Pickers
 * are built from that logged-in manager, and results are checked against the server's records or
 * by fetching the returned URLs with a plain OkHttpClient; refusals are checked by their
 * NFALException code.
 */
package cloud

import com.brivirix.app.App
import com.brivirix.app.cloud.CloudApp
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.cloudstorage.AttachmentLinkShareOptions
import com.brivirix.hd3.domain.model.cloudstorage.FilesUploadRequest
import com.brivirix.hd3.domain.model.cloudstorage.UploadFile
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CreateFolderRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.DirectCloudPickerFile
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.DirectCloudPickerFolder
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileDownloadRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileLinkRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileListRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileUploadRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FileViewerRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.FolderListRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.LoginRequest
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.ThumbnailFileData
import com.brivirix.hd3.domain.model.cloudstorage.pickerinterface.BasePickerFile
import com.brivirix.hd3.domain.model.drive.DriveUploadFile
import com.brivirix.hd3.domain.model.drive.JiranCloudStorageShareLink
import com.brivirix.hd3.domain.platform.cypher.file.LocalFile
import com.brivirix.hd3.domain.platform.cypher.file.MemoryInputFile
import com.brivirix.server.cloud.DirectCloudServer
import com.brivirix.service.cloudstorage.DirectCloudManagerImpl
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * DirectCloud jobs D1–D7 through DirectCloudManagerImpl and DirectCloudPickerAPI as the app builds
 * them, against the DirectCloud stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class DirectCloudTest {
    private val server = DirectCloudServer()
    private lateinit var app: CloudApp
    private lateinit var manager: DirectCloudManagerImpl
    private val http = OkHttpClient()

    @Before
    fun setUp() {
        server.server.start()
        // The key stored for "mail-app" matches the one every LoginRequest sends.
        server.appKeys["mail-app"] = "key-1"
        server.addUser("acme", "kim", "pw")
        server.addUser("acme", "lee", "pw2")
        // The wrapped App gets an empty NFAL url; DirectCloud calls go to the server's base URL.
        app = CloudApp(App(RuntimeEnvironment.getApplication(), ""), server.baseUrl, "")
        manager = app.directCloudManager()
        // Logging in as kim before each test stores the token later calls and managers reuse.
        runBlocking { manager.login(LoginRequest("mail-app", "key-1", "acme", "kim", "pw")) }
    }

    @After
    fun tearDown() = server.server.shutdown()

    /**
     * A plain GET outside the manager for the links and URLs it returns; the caller reads the
     * response.
     */
    private fun get(url: String) = http.newCall(Request.Builder().url(url).build()).execute()

    /**
     * Runs the block and expects an NFALException with the given code; if nothing is thrown, fail
     * raises an AssertionError, which this catch does not take, so the test fails.
     */
    private fun expectError(code: NFALErrorCode, block: suspend () -> Unit) {
        try {
            runBlocking { block() }
            fail("expected $code")
        } catch (e: NFALException) {
            assertEquals(code, e.errorCode)
        }
    }

    /**
     * The folder list for the empty node gives the top-level spaces, and the personal one has type
     * "my".
     */
    private suspend fun myRoot() = manager.getFolderList(FolderListRequest(""))!!.single { it.type == "my" }

    /**
     * Uploads a text file; progress is ignored and the error callback rethrows, so a failed upload
     * fails the test.
     */
    private suspend fun upload(node: String, name: String, text: String) =
        manager.uploadFile(FileUploadRequest(node, name, MemoryInputFile(text.toByteArray())), { _, _ -> }, { _, e -> throw e })!!

    /** D1: the token is stored, later calls carry it, and a manager built later reuses it. */
    @Test
    fun d1_loginKeepsTokenForLaterCalls() = runBlocking<Unit> {
        // The login id, the token and the device id the server saw all come from setUp's login.
        assertEquals("kim", app.preferences.directCloudLoginId)
        assertNotNull(app.preferences.directToken)
        assertEquals(app.app.deviceIds.deviceIdDcloud, server.lastDeviceId)
        // A manager built after login lists folders without logging in, so it reuses the stored
        // token.
        val later = app.directCloudManager()
        assertEquals("My Space", later.getFolderList(FolderListRequest(""))!!.single { it.type == "my" }.name)
        expectError(NFALErrorCode.ErrorResponse) { manager.login(LoginRequest("mail-app", "key-1", "acme", "kim", "wrong")) }
    }

    /** D1 rule: an expired token gives ErrorInvalidRefreshToken, which the picker passes on. */
    @Test
    fun d1_expiredTokenAsksForLogin() {
        // Once the server rejects the stored token, the manager, the picker and the attachments
        // lookup all fail with ErrorInvalidRefreshToken.
        server.expireTokens()
        expectError(NFALErrorCode.ErrorInvalidRefreshToken) { manager.getFolderList(FolderListRequest("")) }
        expectError(NFALErrorCode.ErrorInvalidRefreshToken) { app.directCloudPicker(manager).getFolderList(null) }
        expectError(NFALErrorCode.ErrorInvalidRefreshToken) { manager.getAttachmentsDirectory() }
    }

    /** D2: folders and files through the manager and the picker; the picker path is saved. */
    @Test
    fun d2_browseFoldersAndFiles() = runBlocking<Unit> {
        val root = myRoot()
        val docs = manager.createFolder(CreateFolderRequest(root.node, "Docs"))
        // Uploaded out of name order, b before a.
        upload(docs.node, "b.txt", "bb")
        upload(docs.node, "a.txt", "a")
        // With limit 1, total still counts both files and the one returned is a.txt, so the list
        // follows name order, not upload order.
        val page = manager.getFileList(FileListRequest(docs.node, limit = 1))!!
        assertEquals(2, page.total)
        assertEquals(listOf("a.txt"), page.fileList.map { it.name })

        val picker = app.directCloudPicker(manager)
        // With a null node the picker lists the top-level spaces.
        val spaces = picker.getFolderList(null)
        val mySpace = spaces.first { (it as DirectCloudPickerFolder).folder?.type == "my" }
        val docsFolder = picker.getFolderList((mySpace as DirectCloudPickerFolder).folder!!.node).single()
        assertEquals("Docs", docsFolder.name)
        val files = picker.getFileList(docsFolder).map { it as DirectCloudPickerFile }
        assertEquals(listOf("a.txt", "b.txt"), files.map { it.name })
        // Each picker file keeps the node of the folder it was listed from.
        assertEquals(docs.node, files[0].folderNode)

        // Path trace: Home, then My Space, then Docs; going back to My Space cuts the path back to
        // it, so Home and My Space are saved.
        val path = mutableListOf<BasePickerFile>(picker.getRootFolder())
        picker.updateFolderPath(mySpace, path)
        picker.updateFolderPath(docsFolder, path)
        picker.updateFolderPath(mySpace, path)
        assertEquals(listOf("Home", "My Space"), picker.getSavedFolderPathList().map { it.name })
    }

    /** D3: "Attachments" is made once under the personal space, then found again. */
    @Test
    fun d3_attachmentsFolderMadeOnce() = runBlocking<Unit> {
        // The second call finds the folder the first one made: same node, and only one Attachments
        // folder under the personal space.
        val first = manager.getAttachmentsDirectory()!!
        val second = manager.getAttachmentsDirectory()!!
        assertEquals(first.node, second.node)
        assertEquals(1, server.folders.values.count { it.name == "Attachments" && it.parent == myRoot().node })
        // Creating it again by hand under the same parent is refused.
        expectError(NFALErrorCode.ErrorResponse) { manager.createFolder(CreateFolderRequest(myRoot().node, "Attachments")) }
    }

    /** D4: uploads report progress, a taken name is renamed, the picker uploads too. */
    @Test
    fun d4_uploadFiles() = runBlocking<Unit> {
        val node = myRoot().node
        val progress = mutableListOf<Int>()
        // Two files named r.pdf in one request.
        val files = listOf(UploadFile("r.pdf", MemoryInputFile(ByteArray(50_000))), UploadFile("r.pdf", MemoryInputFile(ByteArray(10))))
        // Only the first file's progress is recorded, matched by identity.
        val result = manager.uploadFiles(FilesUploadRequest(node, files), { f, p -> if (f === files[0]) progress += p }, { _, e -> throw e })
        // The second r.pdf is renamed "r (1).pdf", the first keeps its full size, and its last
        // progress report is 100.
        assertEquals(listOf("r.pdf", "r (1).pdf"), result.map { it.name })
        assertEquals(50_000L, result[0].size)
        assertEquals(100, progress.last())
        // The picker's upload reports "5 B" for the five bytes of "hello", and the server stores
        // exactly those bytes.
        val uploaded = app.directCloudPicker(manager).uploadFile(node, "n.txt", MemoryInputFile("hello".toByteArray()))!!
        assertEquals("5 B", uploaded.sizeText)
        assertEquals("hello", String(server.filesIn(node).single { it.name == "n.txt" }.bytes))
    }

    /** D4 rule: cancelUpload aborts the upload in flight; the file is reported and not stored. */
    @Test
    fun d4_cancelUpload() = runBlocking<Unit> {
        val node = myRoot().node
        val errors = mutableListOf<Exception>()
        val file = UploadFile("big.bin", MemoryInputFile(ByteArray(8_000_000)))
        // The first progress report cancels the upload: the file goes to the error callback once,
        // none is returned and the server stores nothing.
        val result = manager.uploadFiles(FilesUploadRequest(node, listOf(file)), { _, _ -> manager.cancelUpload() }, { _, e -> errors += e })
        assertTrue(result.isEmpty())
        assertEquals(1, errors.size)
        assertTrue(server.filesIn(node).isEmpty())
    }

    /** D5: share links, alone and for uploaded attachments, with the link's limits kept. */
    @Test
    fun d5_shareLinks() = runBlocking<Unit> {
        // A real file in the cache, so the link carries its content URI.
        val file = File(app.context.cacheDir, "report.txt").apply { writeText("quarterly") }
        // One download allowed, behind a password.
        val options = AttachmentLinkShareOptions(downloadLimit = 1, password = "pw")
        val links = manager.uploadFilesAndCreateLinks(listOf(DriveUploadFile("report.txt", LocalFile(file))), options, { _, _ -> }, { _, e -> throw e })
        val link = links.single() as JiranCloudStorageShareLink
        assertEquals(LocalFile(file).contentUri, link.contentUri)
        // Trace: without the password 403; with it the content; a second download 410, since the
        // one allowed download is used up.
        assertEquals(403, get(link.path).code)
        assertEquals("quarterly", get(link.path + "?password=pw").body!!.string())
        assertEquals(410, get(link.path + "?password=pw").code)

        // The picker links the uploaded node with default options, and that link downloads freely.
        val picked = app.directCloudPicker(manager).createFileLink("report.txt", link.uploadedNode, null, null, AttachmentLinkShareOptions())!!
        assertEquals("quarterly", get(picked.url).body!!.string())
        // A link whose expiry is already past is answered with 410.
        val direct = manager.createFileLink(FileLinkRequest("x", "file", link.uploadedNode.toLong(), null, "2000-01-01", "Y", "N", 0, null))
        assertEquals(410, get(direct.url!!).code)
    }

    /** D6: a file downloaded into the cache, a download URL, and the picker's download. */
    @Test
    fun d6_downloadFile() = runBlocking<Unit> {
        val node = myRoot().node
        val up = upload(node, "notes.txt", "line one")
        // The upload's file_seq identifies the file on the server.
        val request = FileDownloadRequest(node, "notes.txt", up.file_seq)
        // directDownloadFile writes the file locally and returns its URI, while downloadFile
        // returns a URL the server serves.
        val uri = manager.directDownloadFile(request)!!.uri
        assertEquals("line one", File(uri.path!!).readText())
        assertEquals("line one", get(manager.downloadFile(request)!!.url).body!!.string())
        // The picker lists My Space's only file and downloads it to a local path.
        val pickerFile = app.directCloudPicker(manager).getFileList(DirectCloudPickerFolder("My Space", "", myRoot())).single()
        assertEquals("line one", File(app.directCloudPicker(manager).downloadFile(pickerFile)!!.path!!).readText())
    }

    /** D6 rule: a refused download (another user's file) gives ErrorAccessDenied, also when its JSON type names a charset. */
    @Test
    fun d6_deniedDownload() = runBlocking<Unit> {
        val up = upload(myRoot().node, "private.txt", "secret")
        // A second manager logged in as lee tries to read kim's file.
        val other = app.directCloudManager()
        other.login(LoginRequest("mail-app", "key-1", "acme", "lee", "pw2"))
        expectError(NFALErrorCode.ErrorAccessDenied) { other.directDownloadFile(FileDownloadRequest("my-kim", "private.txt", up.file_seq)) }
        // Rewrites JSON responses to name a charset in Content-Type, checking that the refusal is
        // still read as ErrorAccessDenied.
        server.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = server.dispatch(request).apply {
                if (headers["Content-Type"] == "application/json") setHeader("Content-Type", "application/json; charset=utf-8")
            }
        }
        expectError(NFALErrorCode.ErrorAccessDenied) { other.directDownloadFile(FileDownloadRequest("my-kim", "private.txt", up.file_seq)) }
    }

    /** D7: the viewer page and the thumbnail zip, unpacked into the cache and shown by the picker. */
    @Test
    fun d7_viewerAndThumbnails() = runBlocking<Unit> {
        val node = myRoot().node
        val up = upload(node, "pic.png", "PNGDATA")
        // The viewer URL serves an HTML page with an img tag, and the picker's view URL lies on
        // the server's base URL.
        assertTrue(get(manager.createViewer(FileViewerRequest(up.file_seq.toString()))!!.url).body!!.string().contains("<img"))
        val picker = app.directCloudPicker(manager)
        assertTrue(picker.createViewUrl(up.file_seq.toString())!!.startsWith(server.baseUrl))

        // The first request returns the thumbnail it fetched; asking again for the same file
        // returns nothing.
        val got = picker.getThumbnails(node, listOf(ThumbnailFileData(up.file_seq.toString(), "pic.png")))
        assertEquals(listOf(ThumbnailFileData(up.file_seq.toString(), "pic.png")), got)
        assertTrue(picker.getThumbnails(node, got).isEmpty())
        // The listed file now points at the unpacked thumbnail, whose content is the uploaded
        // bytes.
        val shown = picker.getFileList(DirectCloudPickerFolder("My Space", "", myRoot())).single() as DirectCloudPickerFile
        assertEquals("PNGDATA", File(shown.thumbnail!!).readText())
    }
}
