/*
 * Checks the Sori chat helper: its login token cache, its per-room unread count cache, the
 * device's push subscription, and how chat pushes are told apart and shown. Every call that
 * reaches the server needs a registered workspace account, and before one exists the token cache
 * gives null. The caches live in the helper, so the tests check which calls reuse a cached value
 * and which go back to the server.
 */
package nfal

import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class SoriTest : NfalTestBase() {
    private val sori get() = app.sori

    /** S2: the Sori login token is fetched for the workspace account and kept for 30 minutes. */
    @Test
    fun `S2 loginCache keeps the token for 30 minutes`() = runBlocking {
        // No account is registered yet, so there is nothing to log in with.
        assertNull(sori.loginCache(false))
        val account = registered()

        val token = sori.loginCache(false)!!
        // The user id is the one the server maps to the registered address.
        assertEquals(server.state.soriUsers["kim@corp.example"], token.userId)
        // An unforced second call returns the very same object, so no new login took place.
        assertSame(token, sori.loginCache(false))
        with(token.validRange) {
            // The validity range spans 30 × 60 × 1000 = 1,800,000 milliseconds, and a time one
            // millisecond past the upper bound is already invalid.
            assertEquals(30 * 60 * 1000L, upper - lower)
            assertFalse(token.isValid(upper + 1))
        }

        // A forced login, a fresh start, a cleared cache and a direct call each fetch a new token.
        val forced = sori.loginCache(true)!!
        assertNotEquals(token.token, forced.token)
        // initializeOrUpdate replaces the cached token, so the next unforced call returns a new
        // one.
        sori.initializeOrUpdate()
        val initialized = sori.loginCache(false)!!
        assertNotEquals(forced.token, initialized.token)
        sori.clearMemoryCache()
        assertNotEquals(initialized.token, sori.loginCache(false)!!.token)
        // getLoginToken with the account logs in again and skips the cache: the token string
        // differs, but the user id stays the same.
        assertNotEquals(token.token, sori.getLoginToken(account).token)
        assertEquals(token.userId, sori.getLoginToken(account).userId)
    }

    /** S2: a room's unread count is kept after fetching, until the cache is cleared; the total is not kept. */
    @Test
    fun `S2 getNotifications caches the count per room`() {
        val account = registered()
        // The server reads this live map, so changing r1 below changes what the server answers.
        val unread = ConcurrentHashMap(mapOf("r1" to 3, "r2" to 4))
        server.state.soriUnread["kim@corp.example"] = unread

        // Nothing has been fetched yet, so the cached count is 0.
        assertEquals(0, sori.notificationCountInCache("r1"))
        assertEquals(3, sori.getNotifications(account, "r1"))
        // A null room asks for the total, 3 + 4 = 7, which is not cached, so r2 still reads 0
        // below.
        assertEquals(7, sori.getNotifications(account, null))
        unread["r1"] = 5
        // The server now says 5, but the cache keeps the 3 fetched earlier until r1 is fetched
        // again.
        assertEquals(3, sori.notificationCountInCache("r1"))
        assertEquals(0, sori.notificationCountInCache("r2"))
        assertEquals(5, sori.getNotifications(account, "r1"))
        assertEquals(5, sori.notificationCountInCache("r1"))

        // clearData empties the counts and trims the web view cache once.
        sori.clearData()
        assertEquals(0, sori.notificationCountInCache("r1"))
        assertEquals(1, app.environment.webViewCacheTrims)
    }

    /** S2: this device's push subscription for the workspace account is added and removed. */
    @Test
    fun `S2 subscribe and unsubscribe this device`() {
        registered()
        // The expected subscription is the registered e-mail, this device's id and the server's
        // Sori push URL.
        val subscription = Triple("kim@corp.example", app.deviceIds.appDeviceId, server.url + "/push/sori")

        assertTrue(sori.subscribe())
        assertEquals(setOf(subscription), server.state.soriSubscriptions)
        assertTrue(sori.unsubscribe())
        assertTrue(server.state.soriSubscriptions.isEmpty())
        // With nothing subscribed, a second unsubscribe answers false.
        assertFalse(sori.unsubscribe())

        // With the network marked down, subscribe throws ErrorNetworkIssue rather than answering
        // false.
        app.network.networkConnected = false
        try {
            sori.subscribe()
            fail()
        } catch (e: NFALException) {
            assertEquals(NFALErrorCode.ErrorNetworkIssue, e.errorCode)
        }
    }

    /** S2: a push without e-mail or workspace id is a Sori chat push, and is handed to the notification factory. */
    @Test
    fun `S2 chat pushes are told apart and shown`() {
        // A push with a type and a room but no email or workspace_id key counts as chat; adding
        // either key makes it a different push.
        val push = mapOf("notificationType" to "message", "roomId" to "r1")
        assertTrue(sori.isChatNotification(push))
        assertFalse(sori.isChatNotification(push + ("email" to "kim@corp.example")))
        assertFalse(sori.isChatNotification(push + ("workspace_id" to "100")))

        sori.notificationChat(app.context, "Kim", "Hello", 1L, push)
        assertEquals(listOf(push), app.chat.notifications.soriShown)
    }
}
