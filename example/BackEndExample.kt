import com.brivirix.app.App
import com.brivirix.hd3.domain.model.chat.ChatRemoteRoom
import com.brivirix.hd3.domain.model.chat.ChatRoomType
import com.brivirix.server.chat.ChatServer
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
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
        val chatServer = MockWebServer().apply { dispatcher = ChatServer(); start() }
        try {
            nfal.state.createWorkspace("Corp", "kim@corp.example").config["enable_chat"] = true
            val app = App(RuntimeEnvironment.getApplication(), nfal.url)
            app.chat.endpoint = chatServer.url("/").toString()
            app.chat.websocketEndpoint = "ws://${chatServer.hostName}:${chatServer.port}"

            val account = app.addAccount("kim@corp.example", "secret")
            val token = app.nfalManager.registerNFAL(account)
            println("registered ${account.emailAddress}: workspace ${token.workspaceId}, platform token ${token.pAccessToken}")
            println("server knows the token as: ${nfal.state.session(token.pAccessToken)}")

            app.nfalManager.onUpdateWorkspaceProvision(app.workspace.provision)
            val chat = app.nfalManager.chatApiManager
            val created = runBlocking { chat.createRoom(ChatRemoteRoom(title = "Lunch", primaryId = "lunch", roomType = ChatRoomType.Channel)) }
            println("chat room created: $created, stored as ${chat.chatRepository.findChatRoom("lunch")}")
        } finally {
            chatServer.shutdown()
            nfal.stop()
        }
    }
}
