/*
 * Checks signatureSync against the server user's signatures. Adding, updating, retitling, changing
 * the default or deleting goes to the server first. The app's signature repository sees those
 * changes only when syncItems or refreshItem pulls them. The helpers read the server list and find
 * the single local copy of a server id. Refusals are covered too: no workspace account, an
 * oversized body and an id the server does not know.
 */
package nfal

import com.brivirix.hd3.domain.exception.LimitedFileSizeException
import com.brivirix.hd3.domain.model.signature.SignatureContentData
import com.brivirix.hd3.domain.model.signature.SignatureServerId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignatureTest : NfalTestBase() {
    private val sync get() = app.signatureSync

    private fun serverSignatures() = server.state.user("kim@corp.example").signatures

    /**
     * single fails the test unless exactly one local signature has that server id, which catches
     * both a missing and a duplicated sync.
     */
    private fun local(id: SignatureServerId) = app.signatures.signatures.single { it.serverId == id }

    /** S1: signatures added, edited and deleted on the server reach the app's repository. */
    @Test
    fun `S1 signature changes sync into the repository`() {
        registered()
        // The body points at the logo by cid; after sync, the local copy embeds the logo bytes
        // inline as a base64 data URI.
        val work = sync.addItem("Work", SignatureContentData("<p>Kim</p><img src=\"cid:logo\">", mapOf("logo" to byteArrayOf(1, 2))))!!
        val home = sync.addItem("Home", SignatureContentData("<p>K.</p>"))!!
        assertEquals(listOf(work.id, home.id), serverSignatures().map { it.id })

        assertTrue(sync.syncItems())
        assertEquals(listOf("Work", "Home"), app.signatures.signatures.map { it.title })
        assertEquals("<p>Kim</p><img src=\"data:image/png;base64,AQI=\">", local(work).content.content)

        assertTrue(sync.updateItem(home, "Private", SignatureContentData("<p>Kim at home</p>")))
        // Only the server changes here; work is not refreshed, so its local title stays Work until
        // the next full sync.
        assertTrue(sync.updateTitleItem(work, "Office"))
        // refreshItem pulls just this one signature, so home shows both its new title and its new
        // content.
        assertTrue(sync.refreshItem(home))
        assertEquals("Private" to "<p>Kim at home</p>", local(home).let { it.title to it.content.content })
        assertEquals("Work", local(work).title)

        assertTrue(sync.deleteItem(home))
        assertTrue(sync.syncItems())
        assertEquals(listOf("Office"), app.signatures.signatures.map { it.title })
    }

    /** S1: setting a default takes it from the signature that had it; unsetting leaves none. */
    @Test
    fun `S1 the default signature moves`() {
        registered()
        val first = sync.addItem("First", SignatureContentData("1"))!!
        val second = sync.addItem("Second", SignatureContentData("2"))!!

        // Making the second signature default takes the flag from the first, so after sync only
        // the second is default.
        assertTrue(sync.changeDefaultSignature(first, true))
        assertTrue(sync.changeDefaultSignature(second, true))
        sync.syncItems()
        assertEquals(listOf(false, true), listOf(first, second).map { local(it).isDefault })

        assertTrue(sync.changeDefaultSignature(second, false))
        sync.syncItems()
        assertTrue(app.signatures.signatures.none { it.isDefault })
    }

    /**
     * S1: an oversized body is refused before sending and thrown; an unknown id, a server error or
     * no workspace account give false or null.
     */
    @Test
    fun `S1 refusals and failures`() {
        // Before registration there is no workspace account: adding gives null and syncing gives
        // false.
        assertNull(sync.addItem("None", SignatureContentData("x")))
        assertFalse(sync.syncItems())

        registered()
        try {
            // The size check runs before sending, so the server list stays empty.
            sync.addItem("Big", SignatureContentData("x".repeat(512_001)))
            fail()
        } catch (e: LimitedFileSizeException) {
            assertTrue(serverSignatures().isEmpty())
        }
        // The server does not know this id, so each call answers false instead of throwing.
        val unknown = SignatureServerId("U2lnbmF0dXJlTm9kZTo5OQ")
        assertFalse(sync.refreshItem(unknown))
        assertFalse(sync.updateTitleItem(unknown, "x"))
        assertFalse(sync.changeDefaultSignature(unknown, true))
    }
}
