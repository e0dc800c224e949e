/*
 * Drives the attachment viewer manager that SynapApp builds, against a MockWebServer-backed
 * SynapServer that serves the key gateway, the conversion and the viewer pages. Each test adds an
 * account and an attachment record under a numeric id, then opens it through the manager. It
 * checks that the returned key is written back to the record, reused on the next open and turned
 * into a viewer URL whose page shows the file text. The server counts conversions and can forget
 * its keys, and the failures test maps each broken setup to the KolonException code the manager
 * throws.
 */
package cloud

import com.brivirix.app.App
import com.brivirix.app.cloud.SynapApp
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.AttachmentEntity
import com.brivirix.hd3.domain.entity.MessageEntity
import com.brivirix.hd3.domain.model.SearchType
import com.brivirix.hd3.domain.model.SynapAttachmentInfo
import com.brivirix.hd3.domain.model.kolon.KolonException
import com.brivirix.server.cloud.SynapServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * D13: attachments opened in the Synap viewer through SynapAttachmentManagerImpl as the app builds
 * it, against the Synap stand-in (compliance-configured gateway, and the Kolon variant).
 */
@RunWith(RobolectricTestRunner::class)
class SynapViewerTest {
    private val server = SynapServer()
    /**
     * Set by synapApp, so it holds the account from the latest call. d13_failures depends on this:
     * its second synapApp call replaces it, and the loginId it clears belongs to that newer
     * account.
     */
    private lateinit var account: AccountEntity

    @Before
    fun setUp() = server.server.start()

    @After
    fun tearDown() = server.server.shutdown()

    /**
     * Builds a fresh App with one account and a SynapApp whose gateway defaults to the server's
     * key endpoint, or has no gateway when null is passed. Every app knows message item-1, which
     * info refers to.
     */
    private fun synapApp(kolon: Boolean, gateway: String? = server.hostUrl + "/gateway/key") =
        App(RuntimeEnvironment.getApplication(), "").let { app ->
            account = app.addAccount("kim@acme.test", "pw")
            SynapApp(app, kolon, server.hostUrl, gateway, server.hostUrl + "/viewer").apply {
                messages["item-1"] = MessageEntity("<m1@acme.test>")
            }
        }

    private fun page(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.string()

    /**
     * Asks for attachment id in mail item-1 with size 9. Tests keep the object and read it back,
     * because the kolon path writes internetMessageId into it.
     */
    private fun info(id: Long) = SynapAttachmentInfo(id, SearchType.Email.ordinal, "item-1", null, null, null, "memo.txt", 9)

    /** D13: a key is asked for once, stored, reused while the viewer knows it, and views the file. */
    @Test
    fun d13_openAttachmentInViewer() = runBlocking<Unit> {
        server.attachments += SynapServer.Attachment("kim@acme.test", "pw", "memo.txt", "memo text".toByteArray(), ewsId = "AAMk1")
        val app = synapApp(kolon = false)
        app.attachments[1] = AttachmentEntity(1, "AAMk1", null)
        val manager = app.synapManager()
        // The first open gets a key from the server and stores it on attachment record 1.
        val key = manager.attachmentOpen(account, info(1))
        assertEquals(key, app.attachments[1]!!.synapKey)
        assertTrue(page(manager.viewServerUrl(key)).contains("memo text"))
        // The second open returns the stored key without a new conversion, which is why the server
        // has counted only one.
        assertEquals(key, manager.attachmentOpen(account, info(1)))
        assertEquals(1, server.conversions)
    }

    /** D13 rule: a stored key the viewer no longer knows is replaced by a new one. */
    @Test
    fun d13_staleKeyIsReplaced() = runBlocking<Unit> {
        server.attachments += SynapServer.Attachment("kim@acme.test", "pw", "memo.txt", "memo".toByteArray(), ewsId = "AAMk1")
        val app = synapApp(kolon = false)
        app.attachments[1] = AttachmentEntity(1, "AAMk1", null)
        val old = app.synapManager().attachmentOpen(account, info(1))
        // The server forgets all keys, so the stored one is no longer accepted. A new conversion
        // gives a different key, and that key overwrites the stored one.
        server.expireKeys()
        val fresh = app.synapManager().attachmentOpen(account, info(1))
        assertNotEquals(old, fresh)
        assertEquals(fresh, app.attachments[1]!!.synapKey)
    }

    /** D13 rule: the Kolon vendor finds the mail by its fetched message id and uses its own viewer. */
    @Test
    fun d13_kolonVariant() = runBlocking<Unit> {
        // Found by message id rather than by ewsId. The record has no ewsId and no gateway is set.
        server.attachments += SynapServer.Attachment("kim@acme.test", "pw", "memo.txt", "kolon memo".toByteArray(), messageId = "<m1@acme.test>")
        val app = synapApp(kolon = true, gateway = null)
        app.attachments[2] = AttachmentEntity(2, null, null)
        val request = info(2)
        val manager = app.synapManager()
        val key = manager.attachmentOpen(account, request)
        assertEquals("<m1@acme.test>", request.internetMessageId)
        val url = manager.viewServerUrl(key)
        // With kolon the viewer URL is a fixed path on the host with the key as a query parameter,
        // not the viewer URL passed to SynapApp.
        assertTrue(url.startsWith(server.hostUrl + "/SynapDocViewServer/viewer/doc.html?key=$key"))
        assertTrue(page(url).contains("kolon memo"))
    }

    /** D13 rules: an attachment the gateway cannot find, missing credentials, a missing gateway. */
    @Test
    fun d13_failures() {
        val app = synapApp(kolon = false)
        app.attachments[3] = AttachmentEntity(3, "missing", null)
        // Returns the code of the KolonException the block throws. A normal return fails the test,
        // and the 0 only gives the expression its type.
        fun code(block: suspend () -> Unit) = try {
            runBlocking { block() }
            fail("expected KolonException")
            0
        } catch (e: KolonException) {
            e.code
        }
        // With everything configured, an id the gateway does not know gives -100.
        assertEquals(-100, code { app.synapManager().attachmentOpen(account, info(3)) })
        // A second app without a gateway gives -300. Building it also replaces account.
        assertEquals(-300, code { synapApp(kolon = false, gateway = null).synapManager().attachmentOpen(account, info(3)) })
        account.hostAuthRecv!!.loginId = null
        // Opens through the first app with the newer account, whose login id is now cleared, and
        // gets -400.
        assertEquals(-400, code { app.synapManager().attachmentOpen(account, info(3)) })
    }
}
