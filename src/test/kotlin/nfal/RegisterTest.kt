/*
 * Checks registration with NFAL. registerNFAL on a saved account stores the issued token, the
 * primary e-mail, the role and the provisioning in the app's workspace, and queues follow-up jobs.
 * registerNFALIfNeed, given only a host auth typed during setup, registers with no saved account
 * and keeps the token on that host auth. The session behind the returned token ties each result
 * back to server state.
 */
package nfal

import com.brivirix.hd3.domain.entity.HostAuthEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.workspace.WorkspaceRole
import com.brivirix.hd3.domain.platform.cypher.SecureString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterTest : NfalTestBase() {

    /** N1: the first registration stores the server's token, primary e-mail and role, and provisions. */
    @Test
    fun `N1 registerNFAL stores the token the server issued`() {
        // The workspace is created before registering, so that its org-chart config is what
        // provisioning reports.
        server.state.createWorkspace("Corp", "kim@corp.example").config["enable_org_chart"] = true
        val account = app.addAccount("kim@corp.example", "secret")

        val result = app.nfalManager.registerNFAL(account)

        val session = server.state.session(result.pAccessToken)!!
        assertEquals("kim@corp.example", session.email)
        assertEquals(session.workspaceId.toString(), result.workspaceId)
        // result.value is the key of the server's account record, whose protocol comes from the
        // IMAP account.
        assertEquals("imap", server.state.accounts[result.value]!!.protocol)
        assertEquals(result.pAccessToken, app.workspace.nfalToken!!.pAccessToken)
        assertEquals("kim@corp.example", app.workspace.primaryEmail)
        assertEquals(WorkspaceRole.Owner, app.workspace.workspaceRole)
        assertTrue(app.workspace.provision!!.enableOrgChart)
        // Registration queues exactly these two jobs for the account, in this order: the OBO token
        // update, then the device update with true.
        assertEquals(listOf("updateOboToken:${account.id}", "updateDevice:${account.id}:true"), app.jobs.jobs)
    }

    /** N1: a host auth typed in during setup registers through a new empty account, after login verify. */
    @Test
    fun `N1 registerNFALIfNeed verifies the login first when the vendor asks`() {
        // With loginVerify set, the password is checked against the server user before
        // registering; the wrong password below proves the check takes place.
        app.vendor.loginVerify = true
        server.state.user("lee@corp.example").password = "pw"
        val hostAuth = HostAuthEntity().apply {
            protocol = "imap"; loginId = "lee@corp.example"; password = SecureString("pw"); tempEmailAddress = "lee@corp.example"
        }

        // An id of 0 and a null account mean only the host auth is given.
        val result = app.nfalManager.registerNFALIfNeed(0, null, hostAuth)!!

        assertNotNull(result.loginInfo)
        assertEquals("lee@corp.example", server.state.accounts[result.value]!!.email)
        // An unsaved account keeps its token on the host auth only.
        assertNull(app.workspace.nfalToken)
        assertEquals(result.pAccessToken, hostAuth.nfalToken!!.pAccessToken)

        // A wrong password fails the login check and reaches the caller as ErrorRegister.
        hostAuth.password = SecureString("wrong")
        try {
            app.nfalManager.registerNFALIfNeed(0, null, hostAuth)
            fail()
        } catch (e: NFALException) {
            assertEquals(NFALErrorCode.ErrorRegister, e.errorCode)
        }
    }
}
