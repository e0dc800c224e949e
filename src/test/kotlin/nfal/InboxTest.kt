/*
 * Checks focused-inbox classification against the in-process server. A registered account sets one
 * sender's priority on the server, then reads priorities for the senders it names. A second call
 * with no senders receives only entries changed after the server time stored by the first call.
 * That stored timestamp in the account's extra data is what makes the second call incremental, so
 * the calls must run in this order.
 */
package nfal

import com.brivirix.hd3.domain.model.FocusedInbox
import com.brivirix.hd3.domain.model.focused.InboxClassify
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InboxTest : NfalTestBase() {

    /**
     * N11: priorities set on the server come back for the senders asked about, and a later sync
     * gets only what changed since the server time the previous sync stored.
     */
    @Test
    fun `N11 inboxClassify answers the senders asked and then only later changes`() {
        val account = registered()
        val manager = app.nfalManager
        assertTrue(manager.validAccountForClassify(account))
        assertTrue(manager.changeInboxClassify(account, InboxClassify("boss@corp.example", FocusedInbox.Focused)))

        val first = manager.inboxClassify(account, setOf("boss@corp.example", "ads@shop.example"))
        assertEquals(FocusedInbox.Focused, first["boss@corp.example"]!!.priority)
        // A sender with no priority set on the server still comes back, as Other, so every sender
        // asked about gets an entry.
        assertEquals(FocusedInbox.Other, first["ads@shop.example"]!!.priority)
        val synced = account.accountExtraData!!.lastClassifyUpdated!!

        // The short sleep gives the next change a server time later than the one the first sync
        // stored.
        Thread.sleep(5)
        manager.changeInboxClassify(account, InboxClassify("news@paper.example", FocusedInbox.Focused))
        // An empty sender set asks only for changes since lastClassifyUpdated, so the sender
        // classified before the first sync is left out.
        assertEquals(setOf("news@paper.example"), manager.inboxClassify(account, emptySet()).keys)
        assertTrue(account.accountExtraData!!.lastClassifyUpdated!! > synced)

        // validAccountForClassify follows the flag on the server's single account, flipped here
        // directly in server state.
        server.state.accounts.values.single().classifyEnabled = false
        assertFalse(manager.validAccountForClassify(account))
    }
}
