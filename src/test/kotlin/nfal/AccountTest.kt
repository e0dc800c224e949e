/*
 * Checks that account, device and profile calls on the app's manager show up in the server's
 * in-memory state, using registered and the server and app fields from NfalTestBase. Each test
 * registers an account, then either calls the manager and reads the server record, or changes the
 * workspace's flags on the server and checks how the device activation manager's local status
 * follows.
 */
package nfal

import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.DeviceActivateStatus
import com.brivirix.hd3.domain.model.UpdateDevice
import com.brivirix.hd3.domain.model.UpdateDeviceResult
import com.brivirix.hd3.domain.model.workspace.WorkspaceActivate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AccountTest : NfalTestBase() {

    /**
     * Runs the block, requires it to throw NFALException and returns that exception's error code.
     */
    private fun nfalError(block: () -> Any?): NFALErrorCode = assertThrows(NFALException::class.java) { block() }.errorCode

    /**
     * Defaults to the app's own device id, so the server's device entry can be read back under
     * that id.
     */
    private fun device(uuid: String = app.deviceIds.appDeviceId, old: String? = null) =
        UpdateDevice("phone", uuid, "fcm-1", "android", "Kim's phone", old)

    /** N5: the server's account record follows updateAccount, updateAccountDevice and unregister. */
    @Test
    fun `N5 the account record on the server`() {
        val account = registered()
        val record = server.state.accounts[account.nfalValue]!!
        val uuid = app.deviceIds.appDeviceId

        // The server splits the address into fields: the explicit port 8443 is kept, and the https
        // scheme gives ssl encryption.
        app.nfalManager.updateAccount(account, "https://mail.corp.example:8443/EWS/Exchange.asmx", false)
        assertEquals("https://mail.corp.example:8443/EWS/Exchange.asmx", record.ewsUri)
        assertEquals(8443, record.port)
        assertEquals("ssl", record.encryption)

        assertTrue(app.nfalManager.updateAccountDevice(account, true, listOf("INBOX", "Sent")))
        assertEquals(true, record.deviceActive[uuid])
        assertEquals(listOf("INBOX", "Sent"), record.deviceFolders[uuid])

        assertTrue(uuid in record.devices)
        app.nfalManager.unregister(account)
        assertFalse(uuid in record.devices)
    }

    /** N6: the device and workspace state follow the server: device limit, activation, expiry. */
    @Test
    fun `N6 device and workspace state`() = runBlocking {
        val account = registered()
        val workspace = server.state.workspaces[app.workspace.nfalToken!!.workspaceId!!.toInt()]!!
        val devices = app.nfalManager.deviceActivateManager
        // A limit of one with another device already active, so this device comes back as
        // Deactivate even though the update succeeds.
        workspace.maxDevices = 1
        workspace.activeDevices.add("other-phone")

        val result = app.nfalManager.updateDevice(account, device())
        assertEquals(UpdateDeviceResult(true, DeviceActivateStatus.Deactivate), result)
        assertEquals("Kim's phone", server.state.devices[app.deviceIds.appDeviceId]!!.name)
        // updateStatus applies the result locally, and once the other device leaves, activate
        // succeeds.
        devices.updateStatus(result)
        assertTrue(devices.isDeactivate())
        workspace.activeDevices.remove("other-phone")
        assertTrue(devices.activate())
        assertFalse(devices.isDeactivate())

        // checkExpired throws ErrorWorkspaceExpired and also marks the local status.
        // checkStatusIfExpired clears that mark only after the server stops reporting expiry.
        workspace.expired = true
        assertEquals(NFALErrorCode.ErrorWorkspaceExpired, nfalError { app.nfalManager.checkExpired(account) })
        assertTrue(devices.isWorkspaceExpire())
        devices.checkStatusIfExpired()
        assertTrue(devices.isWorkspaceExpire())
        workspace.expired = false
        devices.checkStatusIfExpired()
        assertFalse(devices.isWorkspaceExpire())

        // A biz block on a GraphQL call expires the workspace too.
        workspace.bizCode = 713
        // The call returns normally, and only the local workspace status changes.
        app.nfalManager.userInfo(false)
        assertTrue(devices.isWorkspaceExpire())

        devices.updateWorkspaceStatus(WorkspaceActivate.Deactivate)
        assertTrue(devices.isWorkspaceClose())
    }

    /** N7: the display name and the photo go up, and come back as the user's profile. */
    @Test
    fun `N7 user profile`() {
        val account = registered()
        val photo = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)

        assertTrue(app.nfalManager.updateUserInfo("Kim Min", photo))
        val user = server.state.user("kim@corp.example")
        assertEquals("Kim Min", user.displayName)
        // The avatar URL points into the server's file map, keyed by the URL with the server's
        // prefix removed.
        assertArrayEquals(photo, server.state.files[user.avatarUrl!!.removePrefix(server.url)])
        // The new display name is also copied into the local chat members' names.
        assertEquals("Kim Min", app.chatMembers.displayNames["kim@corp.example"])

        val profile = app.nfalManager.userInfo(false)!!
        assertEquals("Kim Min", profile.displayName)
        assertArrayEquals(photo, profile.photoFile!!.newBufferedInputStream().use { it.readBytes() })
        // The local photo cache holds the image as MIME Base64, so it is decoded here before the
        // compare.
        assertArrayEquals(photo, Base64.getMimeDecoder().decode(app.photos.photos["kim@corp.example"]))
        assertTrue(account.photoKey!!.isNotEmpty())

        // A photo over 500 KB goes through the resize with that limit, never up as it is.
        val uploaded = user.avatarUrl
        // 600 000 bytes is over the limit. The call still reports true, but the stored avatar URL
        // does not change.
        assertTrue(app.nfalManager.updateUserInfo(null, ByteArray(600_000)))
        assertEquals(uploaded, server.state.user("kim@corp.example").avatarUrl)
    }
}
