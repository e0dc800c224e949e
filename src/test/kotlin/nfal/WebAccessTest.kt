/*
 * Tests NFALManager through the app object against the test server. The web login URLs must carry
 * a ticket that the server recorded with the user and the path. The landing URLs must be built on
 * server.url. Mail settings are detected from the server's table by domain. A third-party token's
 * bytes must map back to the user on the server. Each test sets or reads server.state and checks
 * it against what app.nfalManager returns.
 */
package nfal

import android.net.Uri
import com.brivirix.hd3.domain.model.WebPathType
import com.brivirix.hd3.domain.model.nfal.NFALAutoDetectAuthType
import com.brivirix.hd3.domain.model.nfal.NFALAutoDetectServerType
import com.brivirix.hd3.domain.model.nfal.NFALAutoDetectSocketType
import com.brivirix.hd3.domain.model.nfal.NFALAutoDetectUserName
import com.brivirix.hd3.domain.model.thirdparty.ThirdPartyApp
import com.brivirix.hd3.domain.oauth.NFALType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Web console logins and landing pages, mail-server detection and third-party tokens. */
@RunWith(RobolectricTestRunner::class)
class WebAccessTest : NfalTestBase() {

    /** N12: one-time web logins for the current workspace, and the landing pages. */
    @Test
    fun `N12 web logins and landing URLs come from the server`() = runBlocking<Unit> {
        val account = registered()
        val manager = app.nfalManager

        // The next parameter names the page, and the ticket must be a key the server stored,
        // paired with the user and that same path.
        val billing = Uri.parse(manager.getMobileLogin(WebPathType.Billing))
        assertEquals("/billing", billing.getQueryParameter("next"))
        assertEquals("kim@corp.example" to "/billing", server.state.oneTimeLogins[billing.getQueryParameter("ticket")])
        val darkWeb = Uri.parse(manager.darkWebLogin(account))
        // The !! fails the test if the server never issued this ticket.
        assertEquals("/darkweb", server.state.oneTimeLogins[darkWeb.getQueryParameter("ticket")]!!.second)
        assertEquals("en", darkWeb.getQueryParameter("lang"))

        assertEquals("${server.url}/meeting/zoom?type=join", manager.cloudLanding("zoom", "join"))
        // The expected text is literal, so the address must appear with '@' unescaped and the
        // query keys in this order.
        assertEquals("${server.url}/landing/google?email=lee@corp.example&type=signup&schema=rework",
            manager.getLandingUrl(NFALType.Google, "lee@corp.example", "signup", "rework"))
    }

    /** N13: the server's settings for the address's mail domain; null for a type the app has no setup for. */
    @Test
    fun `N13 autoDetect finds the mail servers of the address's domain`() {
        // "%EMAILADDRESS%" is the username form that the assertion below expects to be read as
        // NFALAutoDetectUserName.EmailAddress.
        fun host(name: String, port: Int, socket: String) =
            mapOf("hostname" to name, "username" to "%EMAILADDRESS%", "port" to port, "socketType" to socket, "authentication" to "password-cleartext")
        server.state.mailServers["corp.example"] = mapOf("type" to "imap", "serverUrl" to null,
            "incomingServer" to host("imap.corp.example", 993, "SSL"), "outgoingServer" to host("smtp.corp.example", 587, "STARTTLS"))
        // An entry with type pop3 and no servers exercises the null result checked at the end.
        server.state.mailServers["old.example"] = mapOf("type" to "pop3")

        // The address is mixed case, yet the table key is "corp.example", so the domain must be
        // matched in lower case.
        val detected = app.nfalManager.autoDetect("Kim@Corp.Example")!!

        assertEquals(NFALAutoDetectServerType.Imap, detected.serverType)
        assertEquals("imap.corp.example", detected.incomingServer!!.hostName)
        assertEquals(NFALAutoDetectSocketType.SSL, detected.incomingServer!!.socketType)
        assertEquals(NFALAutoDetectUserName.EmailAddress, detected.incomingServer!!.userName)
        // The outgoing entry was built with port 587 and STARTTLS, unlike the incoming 993 and
        // SSL, so the two servers must not be swapped.
        assertEquals(587, detected.outgoingServer!!.port)
        assertEquals(NFALAutoDetectAuthType.PasswordCleartext, detected.outgoingServer!!.authType)
        assertNull(app.nfalManager.autoDetect("lee@old.example"))
    }

    /** N14: the Office Note token the server issued to the workspace user. */
    @Test
    fun `N14 thirdPartyToken hands over the token issued to the user`() {
        val account = registered()

        // The token's bytes, decoded as UTF-8, give the text the server keyed in officeNoteTokens.
        val token = String(app.nfalManager.thirdPartyToken(account, ThirdPartyApp.OfficeNote).data, Charsets.UTF_8)

        assertEquals("kim@corp.example", server.state.officeNoteTokens[token])
    }
}
