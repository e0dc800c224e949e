/*
 * Checks the uploader that sends attachment uploads, chosen by StorageType, to two cloud drives on
 * MockWebServers or to the app's mail storage. setUp registers an app key and a user on one server
 * and a user on the other, logs both managers in, and hands both to the uploader, which tracks one
 * task per file. Tests fetch the returned links to check their content, compare the links
 * announced through the callback, and measure the number of uploads running at once with
 * instrumented input streams. They also check how clearing a task or a failed token refresh ends
 * an upload.
 */
package cloud

import android.net.Uri
import com.brivirix.app.App
import com.brivirix.app.cloud.CloudApp
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.LoginRequest
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodLoginParameters
import com.brivirix.hd3.domain.model.drive.CloudShareLink
import com.brivirix.hd3.domain.model.drive.CloudShareLinkState
import com.brivirix.hd3.domain.model.drive.DriveUploadFile
import com.brivirix.hd3.domain.model.drive.JiranCloudStorageShareLink
import com.brivirix.hd3.domain.model.drive.OfficeMailStorageShareLink
import com.brivirix.hd3.domain.model.drive.StorageType
import com.brivirix.hd3.domain.platform.cypher.file.IFile
import com.brivirix.hd3.domain.platform.cypher.file.MemoryInputFile
import com.brivirix.hd3.domain.platform.cypher.file.UriIFile
import com.brivirix.server.cloud.DirectCloudServer
import com.brivirix.server.cloud.GigapodServer
import com.brivirix.service.cloudstorage.CloudStorageUploaderManagerImpl
import com.brivirix.service.cloudstorage.DirectCloudManagerImpl
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterInputStream
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

/**
 * D12: attachment uploads through CloudStorageUploaderManagerImpl as the app builds it, routed to
 * the DirectCloud and GIGAPOD stand-ins and the office-mail storage.
 */
@RunWith(RobolectricTestRunner::class)
class UploaderTest {
    private val directCloud = DirectCloudServer()
    private val gigapod = GigapodServer()
    private lateinit var app: CloudApp
    private lateinit var dcManager: DirectCloudManagerImpl
    private lateinit var uploader: CloudStorageUploaderManagerImpl

    @Before
    fun setUp() {
        directCloud.server.start()
        gigapod.server.start()
        // The key must exist on the server before login, which sends it together with the
        // credentials.
        directCloud.appKeys["mail-app"] = "key-1"
        directCloud.addUser("acme", "kim", "pw")
        gigapod.addUser("kim", "pw")
        app = CloudApp(App(RuntimeEnvironment.getApplication(), ""), directCloud.baseUrl, gigapod.baseUrl)
        dcManager = app.directCloudManager()
        val gpManager = app.gigapodManager()
        runBlocking {
            dcManager.login(LoginRequest("mail-app", "key-1", "acme", "kim", "pw"))
            gpManager.login(GigapodLoginParameters("kim", "pw"))
        }
        uploader = app.uploaderManager(dcManager, gpManager)
    }

    @After
    fun tearDown() {
        directCloud.server.shutdown()
        gigapod.server.shutdown()
    }

    /**
     * Fetches a share link with a client that keeps no cookies and returns the body text.
     */
    private fun get(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.string()

    private fun attachment(name: String, text: String): DriveUploadFile {
        val file = File(app.context.cacheDir, name).apply { writeText(text) }
        // Wraps a real cache file in a UriIFile, so each attachment has its own file URI, the
        // value that canUpload and clearUpload take.
        return DriveUploadFile(name, UriIFile(app.fileManager, name, Uri.fromFile(file)))
    }

    /** D12: each storage type gets its uploads and hands back links; the tasks are then done. */
    @Test
    fun d12_uploadsRoutedByStorageType() = runBlocking<Unit> {
        val files = listOf(attachment("a.txt", "alpha"), attachment("b.txt", "beta"))
        val announced = Collections.synchronizedList(mutableListOf<CloudShareLink>())
        // The last callback gets each link as it is announced, and the list is synchronized
        // because uploads run in parallel.
        val links = uploader.uploadFiles(StorageType.DirectCloud, files, null, { _, _ -> }, { announced += it })
        // Compared as sets because parallel uploads may finish in any order.
        assertEquals(setOf("alpha", "beta"), links.map { get((it as JiranCloudStorageShareLink).path) }.toSet())
        assertEquals(files.map { it.file.contentUri }.toSet(), announced.map { it.contentUri }.toSet())
        // canUpload is true while an upload for the URI is running, as the cancel test shows, and
        // false once it has finished.
        assertFalse(uploader.canUpload(files[0].file.contentUri))

        // The failure callback rethrows, so an error on this route fails the test.
        val gLink = uploader.uploadFile(StorageType.GIGAPOD, attachment("c.txt", "gamma"), null, { _, _ -> }, { _, e -> throw e })
            .single() as JiranCloudStorageShareLink
        assertEquals("gamma", get(gLink.path))

        val mail = uploader.uploadFile(StorageType.OfficeMailStorage, attachment("d.txt", "delta"), null, { _, _ -> }, { _, e -> throw e })
            .single() as OfficeMailStorageShareLink
        assertEquals("d.txt", mail.filename)
        // Mail storage keeps the bytes in memory under uploadedFileId, and cancelUpload removes
        // that entry.
        assertEquals("delta", String(app.mailStorage.stored[mail.uploadedFileId]!!.second))
        uploader.cancelUpload(StorageType.OfficeMailStorage, mail)
        assertTrue(app.mailStorage.stored.isEmpty())
        // StorageType.None uploads nothing and returns no links.
        assertTrue(uploader.uploadFile(StorageType.None, attachment("e.txt", "e"), null, { _, _ -> }, { _, _ -> }).isEmpty())
    }

    /** D12 rule: at most three uploads run at once, and all of them finish. */
    @Test
    fun d12_atMostThreeAtOnce() = runBlocking<Unit> {
        // Gets the attachments folder before the timed uploads start.
        dcManager.getAttachmentsDirectory()
        val open = AtomicInteger()
        val most = AtomicInteger()
        // Six files whose streams count themselves while open, record the highest count and hold
        // for half a second on opening, so uploads overlap long enough for the highest count to
        // reach the limit. close lowers the count.
        val files = (1..6).map { n ->
            DriveUploadFile("f$n.txt", object : IFile by MemoryInputFile("file $n".toByteArray()) {
                // Each file needs its own content URI, because the uploader keys its tasks by it.
                override fun getContentUri() = "test:f$n"
                override fun newBufferedInputStream() = object : FilterInputStream(ByteArrayInputStream("file $n".toByteArray())) {
                    init {
                        // The count is raised and then folded into the maximum. With a limit of
                        // three, a fourth stream cannot open until one of the first three closes,
                        // so the maximum stays at 3.
                        most.accumulateAndGet(open.incrementAndGet(), ::maxOf)
                        Thread.sleep(500)
                    }

                    override fun close() {
                        open.decrementAndGet()
                    }
                }
            })
        }
        val links = uploader.uploadFiles(StorageType.DirectCloud, files, null, { _, _ -> }, { })
        assertEquals(6, links.size)
        // Exactly 3 shows both that uploads overlapped and that the limit was kept.
        assertEquals(3, most.get())
    }

    /** D12 rules: a cleared upload stops and stores nothing; a failure reaches the caller as a state. */
    @Test
    fun d12_cancelledAndFailedUploads() = runBlocking<Unit> {
        dcManager.getAttachmentsDirectory()
        // Eight million bytes, so Uploading states arrive while the transfer is still running.
        val big = DriveUploadFile("big.bin", MemoryInputFile(ByteArray(8_000_000)))
        val states = Collections.synchronizedList(mutableListOf<CloudShareLinkState>())
        val seenRunning = AtomicInteger()
        val links = uploader.uploadFiles(StorageType.DirectCloud, listOf(big), null, { _, state ->
            states += state
            // seenRunning makes only the first Uploading state clear the task, and not later
            // progress reports. The task is still running at that point, and clearing it from
            // inside the callback must stop the upload.
            if (state is CloudShareLinkState.Uploading && seenRunning.getAndIncrement() == 0) {
                assertTrue(uploader.canUpload(big.file.contentUri))
                // clearUpload suspends, so the callback, which does not suspend, blocks on it.
                runBlocking { uploader.clearUpload(big.file.contentUri) }
            }
        }, { })
        // A cleared upload returns no link, is no longer tracked, and leaves nothing on the
        // server.
        assertTrue(links.isEmpty())
        assertFalse(uploader.canUpload(big.file.contentUri))
        assertTrue(directCloud.files.isEmpty())

        // With its tokens ended, the next upload fails its refresh. The failure arrives as a
        // single Error state wrapping NFALException instead of a thrown exception, and no link
        // comes back.
        directCloud.expireTokens()
        states.clear()
        assertTrue(uploader.uploadFiles(StorageType.DirectCloud, listOf(attachment("x.txt", "x")), null, { _, s -> states += s }, { }).isEmpty())
        val error = (states.single() as CloudShareLinkState.Error).error as NFALException
        assertEquals(NFALErrorCode.ErrorInvalidRefreshToken, error.errorCode)
    }
}
