/*
 * Each test gets a fresh server, started before it and stopped after it, and an App pointed at
 * that server's URL, so no server state carries over between tests.
 */
package nfal

import com.brivirix.app.App
import com.brivirix.server.nfal.NfalServer
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/**
 * A started NFAL stand-in and an app built against it.
 */
abstract class NfalTestBase {
    lateinit var server: NfalServer
    lateinit var app: App

    @Before
    fun startServer() {
        server = NfalServer().start()
        app = App(RuntimeEnvironment.getApplication(), server.url)
    }

    @After
    fun stopServer() = server.stop()

    /** An IMAP account saved by the app and registered with NFAL. */
    fun registered(email: String = "kim@corp.example") = app.addAccount(email, "secret").also { app.nfalManager.registerNFAL(it) }
}
