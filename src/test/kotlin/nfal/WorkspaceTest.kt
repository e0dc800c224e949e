/*
 * Tests the workspace flows end to end. The server's workspace record (name, icon, role and config
 * flags) must reach the app's workspace repository and provision. Chat must be rebuilt or replaced
 * as the enable_chat flag changes. A workspace switch must follow an OTP round trip. A request
 * must still go through when S/MIME encryption throws once. Each test sets server.state first,
 * then drives app.nfalManager and reads the outcome from app.workspace, app.jobs, app.license and
 * app.smime.
 */
package nfal

import com.brivirix.app.NoChatAppManager
import com.brivirix.hd3.domain.model.payment.WorkspaceStatus
import com.brivirix.hd3.domain.model.workspace.WorkspaceRole
import com.brivirix.server.nfal.NfalServer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkspaceTest : NfalTestBase() {

    /** N8: the workspace's name, icon and role, its feature flags, and chat rebuilt when its flag changes. */
    @Test
    fun `N8 workspace info and provisioning`() {
        val icon = byteArrayOf(1, 2, 3, 4)
        val workspace = server.state.createWorkspace("Corp", "kim@corp.example").apply {
            iconUrl = "${server.url}/files/icons/corp.png"
            config["priority_inbox"] = true
            // The nested ai object feeds aiSummary, aiOutputLanguage and aiSummaryRange;
            // summary_range 7 must come back as 7.
            config["ai"] = JSONObject().put("summary", true).put("output_language", "English").put("summary_range", 7)
        }
        // The bytes are served at the path of iconUrl, so the photo the repository downloads must
        // equal icon byte for byte.
        server.state.files["/files/icons/corp.png"] = icon
        val account = registered()

        // Besides returning the triple, workspaceInfo must store the name, role and photo in
        // app.workspace, which the next lines read.
        assertEquals(Triple("Corp", workspace.iconUrl, "owner"), app.nfalManager.workspaceInfo(account, workspace.id))
        assertEquals("Corp", app.workspace.workspaceName)
        assertEquals(WorkspaceRole.Owner, app.workspace.workspaceRole)
        assertArrayEquals(icon, app.workspace.workspacePhoto!!.newBufferedInputStream().use { it.readBytes() })

        val provision = app.nfalManager.provisioning(account)
        assertTrue(provision.priorityInbox && provision.aiSummary)
        assertEquals("English", provision.aiOutputLanguage)
        assertEquals(7, provision.aiSummaryRange)
        // The config has no enable_chat key, so chat is expected off.
        assertFalse(provision.enableChat)
        assertEquals(provision, app.workspace.provision)

        // With the flag on, chat must be supported, and the last recorded job must be restartChat.
        workspace.config["enable_chat"] = true
        app.nfalManager.onUpdateWorkspaceProvision(app.nfalManager.provisioning(account))
        assertTrue(app.nfalManager.chatApiManager.isSupport)
        assertEquals("restartChat", app.jobs.jobs.last())
        workspace.config["enable_chat"] = false
        app.nfalManager.onUpdateWorkspaceProvision(app.nfalManager.provisioning(account))
        // With the flag off, the manager must be the NoChatAppManager object itself, not a copy.
        assertSame(NoChatAppManager, app.nfalManager.chatApiManager)
    }

    /** N9: the workspaces of an address, and a switch to another one behind an OTP the server sent. */
    @Test
    fun `N9 workspace list and change behind an OTP`() {
        val account = registered()
        val team = server.state.createWorkspace("Team", "lee@corp.example").apply { members["kim@corp.example"] = "member" }

        val list = app.nfalManager.getWorkspaceList("kim@corp.example")
        assertTrue(list.connectedAccount)
        // The workspace that registration made for kim comes first, and Team second.
        assertEquals(listOf("kim's workspace", "Team"), list.workspaces.map { it.workspace.workspaceName })
        assertEquals(WorkspaceStatus.Active, list.workspaces[1].status)

        val otp = app.nfalManager.sendOTP("kim@corp.example")
        // expiresIn is in milliseconds: OTP_SECONDS times 1000.
        assertEquals(NfalServer.OTP_SECONDS * 1000L, otp.expiresIn)
        // The first element of the server's stored pair is the code it sent, and exchanging it
        // gives the verifier that changeWorkspace needs.
        val verifier = app.nfalManager.verifyOTP("kim@corp.example", server.state.otps["kim@corp.example"]!!.first)
        assertTrue(app.nfalManager.changeWorkspace("kim@corp.example", team.id, verifier))

        val token = app.workspace.nfalToken!!
        // The new token's server session must point at Team, and the same token must be saved on
        // the account's host auth and in the licence manager.
        assertEquals(team.id, server.state.session(token.pAccessToken)!!.workspaceId)
        assertEquals(token, account.hostAuthRecv!!.nfalToken)
        assertEquals(team.id, app.license.currentWorkspaceId)
        assertEquals("Team", app.workspace.workspaceName)
        assertEquals(WorkspaceRole.Member, app.workspace.workspaceRole)
        // After the switch, one device update for this account must be queued with useDelay false.
        assertEquals("updateDevice:${account.id}:false", app.jobs.jobs.last())
    }

    /** The encrypted body falls back to RSA-OAEP of the whole JSON when the hybrid form fails. */
    @Test
    fun `an encrypted body that cannot be hybrid is sent under RSA-OAEP`() {
        server.state.createWorkspace("Corp", "kim@corp.example")
        // failNext makes the next oaepEncrypt call throw once.
        app.smime.failNext = true
        val list = app.nfalManager.getWorkspaceList("kim@corp.example")
        // A cleared flag shows the encryption was attempted. The list still arriving shows the
        // body went out by the RSA-OAEP path.
        assertFalse(app.smime.failNext)
        assertEquals(listOf("Corp"), list.workspaces.map { it.workspace.workspaceName })
    }
}
