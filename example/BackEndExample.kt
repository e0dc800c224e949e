import com.brivirix.app.App
import com.brivirix.server.nfal.NfalServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The example: starts the stand-in servers, builds the library's managers as the app does, makes a
 * few calls and prints what came back. Run with `mvn -B test -Dtest=BackEndExample`.
 */
@RunWith(RobolectricTestRunner::class)
class BackEndExample {
    @Test
    fun run() {
        val nfal = NfalServer().start()
        try {
            val app = App(RuntimeEnvironment.getApplication(), nfal.url)

            val account = app.addAccount("kim@corp.example", "secret")
            val token = app.nfalManager.registerNFAL(account)
            println("registered ${account.emailAddress}: workspace ${token.workspaceId}, platform token ${token.pAccessToken}")
            println("server knows the token as: ${nfal.state.session(token.pAccessToken)}")
        } finally {
            nfal.stop()
        }
    }
}
