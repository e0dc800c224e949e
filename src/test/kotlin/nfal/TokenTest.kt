/*
 * Checks NFAL token handling against the in-process server. It covers finding an account's token
 * and the endpoints, refreshing an expired platform token and retrying once, provider and OBO
 * tokens, and how REST statuses and GraphQL error codes become NFALException codes or dedicated
 * exceptions. NFALRefreshTokenUpdater keeps its refresh cooldowns in static state, so a method run
 * before and after every test resets them by reflection. Without that reset, an access-denied
 * window or a re-auth notice left by one test would change the outcome of the next.
 */
package nfal

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.HostAuthEntity
import com.brivirix.hd3.domain.exception.NFALDuplicateDeviceIdException
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.exception.NFALWorkspaceCloseException
import com.brivirix.hd3.domain.model.UpdateDevice
import com.brivirix.hd3.domain.model.eventbus.NotifySyncError
import com.brivirix.hd3.domain.model.nfal.NFALRequestVerifier
import com.brivirix.hd3.domain.oauth.TokenData
import com.brivirix.hd3.domain.oauth.TokenType
import com.brivirix.hd3.domain.oauth.schema.NFALPackedString
import com.brivirix.hd3.domain.restriction.Compliance
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationRequiredException
import com.brivirix.service.api.NFALRefreshTokenUpdater
import com.lansavik.foundation.session.BizGate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenTest : NfalTestBase() {

    /** The refresh cooldowns are process-wide: each test starts and ends without them. */
    @Before
    @After
    fun clearRefreshCooldowns() {
        val type = NFALRefreshTokenUpdater::class.java
        // Both fields are static, hence null as the reflection receiver. Setting accessDeniedUntil
        // to 0 ends any access-denied window, and clearing reauthNotifiedUntil lets a re-auth
        // error be posted again.
        type.getDeclaredField("accessDeniedUntil").apply { isAccessible = true }.setLong(null, 0L)
        (type.getDeclaredField("reauthNotifiedUntil").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Runs the block, requires an NFALException from it and returns its errorCode, so each check
     * below is one comparison.
     */
    private fun nfalError(block: () -> Any?): NFALErrorCode = assertThrows(NFALException::class.java) { block() }.errorCode

    /** N2: the token of a registered account, none for others, and endpoints that follow compliance. */
    @Test
    fun `N2 findNFALToken and the endpoints`() {
        val manager = app.nfalManager
        val unregistered = app.addAccount("lee@corp.example", "pw")
        // An account that was added but never registered has no token: the OrNull form gives null,
        // and findNFALToken throws ErrorNoRegister.
        assertNull(manager.findNFALTokenOrNull(unregistered))
        assertEquals(NFALErrorCode.ErrorNoRegister, nfalError { manager.findNFALToken(unregistered) })
        val token = registered().hostAuthRecv!!.nfalToken!!
        // A saved account whose host auth was never stored is not registered, whatever it holds.
        val unstored = AccountEntity().apply { id = 99; hostAuthRecv = HostAuthEntity().apply { nfalToken = token } }
        assertEquals(NFALErrorCode.ErrorNoRegister, nfalError { manager.findNFALToken(unstored) })
        // An account with no id set, as during setup, is answered from its host auth's token
        // alone.
        val setup = AccountEntity().apply { hostAuthRecv = HostAuthEntity().apply { nfalToken = token } }
        assertEquals(token, manager.findNFALToken(setup))

        // With no compliance setting, the endpoint is the server URL, and the GraphQL endpoint
        // adds /graphql to it.
        assertEquals(server.url, manager.defaultNfalUrl)
        assertEquals(server.url, manager.getEndpointStr())
        assertEquals("${server.url}/graphql", manager.graphQLEndpoint())
        assertTrue(manager.isConnectDev())
        // An enterprise server address from compliance overrides the endpoint and the GraphQL URL,
        // while defaultNfalUrl stays the configured server.
        app.compliance.compliance = Compliance(enterpriseServerAddr = "https://nfal.corp.example")
        assertEquals("https://nfal.corp.example", manager.getEndpointStr())
        assertEquals("https://nfal.corp.example/graphql", manager.graphQLEndpoint())
        assertEquals(server.url, manager.defaultNfalUrl)
    }

    /** N3: a 401 on REST and on GraphQL refreshes the platform token once and retries; 402 denies access for a while. */
    @Test
    fun `N3 an expired access token is refreshed and the call retried once`() {
        val account = registered()
        val workspaceId = app.workspace.nfalToken!!.workspaceId!!.toInt()
        val first = app.workspace.nfalToken!!
        // After the access tokens expire, provisioning gets a 401, refreshes the platform token
        // and retries successfully.
        server.state.expireAccessTokens("kim@corp.example")
        app.nfalManager.provisioning(account)
        val second = app.workspace.nfalToken!!
        assertNotEquals(first.pAccessToken, second.pAccessToken)
        // The refreshed token is written both to the workspace and to the account's receive host
        // auth, and the two are equal.
        assertEquals(second, account.hostAuthRecv!!.nfalToken)
        // The refreshed token keeps the account's connection digest.
        assertEquals(TokenType.MSGraph, app.nfalManager.getGraphToken(account.nfalValue!!, second).mType)
        // The new refresh token is known to the server, so a later refresh can use it.
        assertTrue(server.state.refreshTokens.containsKey(second.pRefreshToken))

        server.state.expireAccessTokens("kim@corp.example")
        // A second kind of call goes through the same refresh and retry: it returns the workspace
        // name, and the workspace token changes again.
        assertEquals("kim's workspace", app.nfalManager.workspaceInfo(account, workspaceId).first)
        assertNotEquals(second.pAccessToken, app.workspace.nfalToken!!.pAccessToken)

        // Tokens that die at once: one refresh, one retry, then the failure reaches the caller.
        server.state.accessTokenLifetimeMillis = 0
        server.state.expireAccessTokens("kim@corp.example")
        // issued is the token count before the failing call; exactly one more afterwards means one
        // refresh took place, and the retry with that token failed, reaching the caller as
        // ErrorNetworkIssue.
        val issued = server.state.accessTokens.size
        assertEquals(NFALErrorCode.ErrorNetworkIssue, nfalError { app.nfalManager.provisioning(account) })
        assertEquals(issued + 1, server.state.accessTokens.size)

        // A refresh answered with 402 gives ErrorAccessDenied and starts the cooldown that
        // clearRefreshCooldowns resets.
        server.state.refreshStatus = 402
        assertEquals(NFALErrorCode.ErrorAccessDenied, nfalError { app.nfalManager.provisioning(account) })
        server.state.refreshStatus = null
        // Within the cooldown no refresh is tried, and the re-auth error was raised only once.
        assertEquals(NFALErrorCode.ErrorAccessDenied, nfalError { app.nfalManager.provisioning(account) })
        assertEquals(issued + 1, server.state.accessTokens.size)
        // Across both denials, only one AuthError was posted for this account.
        assertEquals(1, app.states.syncErrors.count { it.error == NotifySyncError.AuthError && it.accountId == account.id })
    }

    /** N4: mail provider tokens obtained through NFAL and stored on the host auth; the OBO token sent. */
    @Test
    fun `N4 provider tokens and the OBO token`() {
        val account = registered()
        val hostAuth = account.hostAuthRecv!!
        val digest = account.nfalValue!!

        // The graph token is issued for the account's connection digest, and the server maps the
        // access token string back to that digest.
        val graph = app.nfalManager.getGraphToken(digest, hostAuth.nfalToken!!)
        assertEquals(TokenType.MSGraph, graph.mType)
        assertEquals(digest, server.state.providerTokens[graph.mAccessToken.toInsecureString()])

        // The refresh authenticator, given an e-mail and a protocol but no earlier token, gets an
        // OAuth provider token for the same digest.
        val oauth = app.nfalManager.createRefreshTokenAuthenticator().requestRefresh(app.context, "kim@corp.example", "imap", null)
        assertEquals(TokenType.OAuth, oauth.mType)
        assertEquals(digest, server.state.providerTokens[oauth.mAccessToken.toInsecureString()])

        // A provider token with an hour left is kept; one about to expire is refreshed and stored.
        val now = System.currentTimeMillis() / 1000
        val fresh = NFALPackedString(JSONObject().put("type", "nfal").put("provider_expire", now + 3600))
        // With 3600 seconds left, update returns null and nothing is refreshed.
        assertNull(app.nfalManager.createTokenUpdater(fresh, "kim@corp.example", hostAuth.id, account.id, TokenData(TokenType.OAuth), false).update())
        val packed = NFALPackedString(JSONObject().put("type", "nfal").put("provider_expire", now + 60))
        // With only 60 seconds left, update refreshes: the new OAuth access token becomes the host
        // auth's password, and extra1 is rewritten with a later provider_expire.
        val result = app.nfalManager.createTokenUpdater(packed, "kim@corp.example", hostAuth.id, account.id, TokenData(TokenType.OAuth), false).update()!!
        assertEquals(hostAuth.password!!.toInsecureString(), result.accessToken.toInsecureString())
        assertTrue(NFALPackedString(hostAuth.extra1!!).getProviderExpire()!!.toLong() > now + 60)
        // For the MSGraph type, the refreshed token goes to the host auth repository's graph
        // tokens, keyed by host auth id, and the server knows it.
        app.nfalManager.createTokenUpdater(packed, "kim@corp.example", hostAuth.id, account.id, TokenData(TokenType.MSGraph), false).update()
        assertTrue(server.state.providerTokens.containsKey(app.hostAuths.graphTokens[hostAuth.id]!!.accessToken!!.toInsecureString()))

        // updateOboToken sends the account's OBO token, which the server records on the account
        // behind the digest.
        assertTrue(app.nfalManager.updateOboToken(account))
        assertEquals("obo-kim@corp.example", server.state.accounts[digest]!!.oboToken)
        // A second account of the user gets its own OBO token; the first keeps its.
        val other = app.addAccount("lee@corp.example", "secret")
        // The second account's registration result is turned into a token and put on its host auth
        // before its OBO update.
        other.hostAuthRecv!!.nfalToken = app.nfalManager.registerNFAL(other).toToken()
        assertTrue(app.nfalManager.updateOboToken(other))
        assertEquals("obo-lee@corp.example", server.state.accounts[other.nfalValue!!]!!.oboToken)
        assertEquals("obo-kim@corp.example", server.state.accounts[digest]!!.oboToken)
    }

    /** Response.throwError: a 494 expires or biz-blocks the workspace; other statuses keep the caller's code. */
    @Test
    fun `REST error statuses set the workspace state or map to the caller's code`() {
        val account = registered()
        // The server's record of the registered workspace, changed directly to drive each error
        // path.
        val workspace = server.state.workspaces[app.workspace.nfalToken!!.workspaceId!!.toInt()]!!
        val devices = app.nfalManager.deviceActivateManager

        // An expired workspace fails provisioning with ErrorWorkspaceExpired and marks the
        // workspace expired in the device activate manager; clearWorkspaceStatus removes that mark
        // before the next case.
        workspace.expired = true
        assertEquals(NFALErrorCode.ErrorWorkspaceExpired, nfalError { app.nfalManager.provisioning(account) })
        assertTrue(devices.isWorkspaceExpire())
        workspace.expired = false
        app.preferences.clearWorkspaceStatus()

        // A biz block expires the workspace, unless the vendor gates office mail on it.
        workspace.bizCode = 712
        assertEquals(NFALErrorCode.ErrorWorkspaceExpired, nfalError { app.nfalManager.provisioning(account) })
        assertTrue(devices.isWorkspaceExpire())
        app.preferences.clearWorkspaceStatus()
        // With the vendor's office-mail flag on, biz code 494 gives ErrorBizBlock, reports 711 to
        // BizGate and leaves the workspace unexpired.
        app.vendor.supportOfficeMailServer = true
        workspace.bizCode = 494
        assertEquals(NFALErrorCode.ErrorBizBlock, nfalError { app.nfalManager.provisioning(account) })
        assertEquals(711, BizGate.reportedCode)
        assertFalse(devices.isWorkspaceExpire())
        workspace.bizCode = null

        // A forged request verifier is refused with HTTP 403, kept as the cause, while the
        // exception carries ErrorChangeWorkspace.
        val refused = assertThrows(NFALException::class.java) {
            app.nfalManager.changeWorkspace("kim@corp.example", workspace.id, NFALRequestVerifier("forged"))
        }
        assertEquals(NFALErrorCode.ErrorChangeWorkspace, refused.errorCode)
        assertEquals(403, (refused.cause as NxHttpResponseException).statusCode)
    }

    /** BigDecimal.throwError: GraphQL codes 603 and 700 on update_device, 600 and a biz code on refresh_token. */
    @Test
    fun `GraphQL error codes map to their exceptions`() {
        val account = registered()
        val workspace = server.state.workspaces[app.workspace.nfalToken!!.workspaceId!!.toInt()]!!
        // The first update sets a device id; a later update that names that same id as another
        // device's fails as a duplicate.
        app.nfalManager.updateDevice(account, UpdateDevice("tablet", "tablet", null, "android", null))
        assertThrows(NFALDuplicateDeviceIdException::class.java) { app.nfalManager.updateDevice(account, UpdateDevice("phone", "tablet", null, "android", null, app.deviceIds.appDeviceId)) }
        // A closed workspace turns update_device into NFALWorkspaceCloseException.
        workspace.closed = true
        assertThrows(NFALWorkspaceCloseException::class.java) { app.nfalManager.updateDevice(account, UpdateDevice("phone", app.deviceIds.appDeviceId, null, "android", null)) }
        workspace.closed = false

        // With the tokens expired, the refresh itself meets biz code 711, which expires the
        // workspace in the device activate manager.
        server.state.expireAccessTokens("kim@corp.example")
        workspace.bizCode = 711
        assertEquals(NFALErrorCode.ErrorWorkspaceExpired, nfalError { app.nfalManager.provisioning(account) })
        assertTrue(app.nfalManager.deviceActivateManager.isWorkspaceExpire())
        workspace.bizCode = null
        // With no refresh token left on the server, refresh fails: the exception's cause is
        // AuthenticationRequiredException, and exactly one AuthError is posted.
        server.state.refreshTokens.clear()
        val refused = assertThrows(NFALException::class.java) { app.nfalManager.provisioning(account) }
        assertTrue(refused.cause is AuthenticationRequiredException)
        assertEquals(1, app.states.syncErrors.count { it.error == NotifySyncError.AuthError })
    }
}
