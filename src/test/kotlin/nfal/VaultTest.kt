/*
 * Checks that the office vault answer service, run for a registered account against the test
 * server, turns one question into a flow of events. The flow must end in Done, and its Answer
 * pieces, joined in order, must rebuild the server's full reply.
 */
package nfal

import com.brivirix.hd3.domain.model.OfficeVault
import com.brivirix.service.api.vault.NFALOfficeVaultAnswerService
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultTest : NfalTestBase() {

    /** N17: the answer the vault streams for a question, as server-sent events, handed on in order, none dropped. */
    @Test
    fun `N17 office vault answer arrives as a stream of events`() = runBlocking {
        val account = registered()
        val service = NFALOfficeVaultAnswerService(app.context, app.vendor.officeVaultUrl(app.nfalManager.defaultNfalUrl), app.factory)
        // The 150 numbered words make the question long, and every word must come back inside the
        // joined answer.
        val question = "Who signed the lease? " + (1..150).joinToString(" ") { "clause$it" }

        // toList collects the flow until it completes, so runBlocking waits for the whole stream.
        val events = service.execute(account, NFALOfficeVaultAnswerService.Param(listOf("kim@corp.example"), question)).toList()

        assertEquals(OfficeVault.Event.Done, events.last())
        // The pieces are joined with no separator, so one dropped, doubled or reordered chunk
        // makes the text differ.
        assertEquals("Answer to \"$question\" from 30 documents of kim@corp.example",
            events.filterIsInstance<OfficeVault.Event.Answer>().joinToString("") { it.content })
    }
}
