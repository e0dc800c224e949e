/*
 * Runs the library end to end under Robolectric against three local servers: an NfalServer whose
 * state holds workspaces and sessions, a MockWebServer whose requests ChatServer answers, and a
 * DirectCloudServer for file storage. An App is built on the NfalServer url, and its chat
 * endpoints point at the MockWebServer before any account is added. The test registers an account,
 * creates a chat room, sends a message, syncs a signature, then logs in to cloud storage, uploads
 * a file and gets a share link, printing each result. Nested finally blocks stop every server even
 * when a step throws.
 */
import com.brivirix.app.App
import com.brivirix.app.cloud.CloudApp
import com.brivirix.hd3.domain.browse.BrowseSyncStatus
import com.brivirix.hd3.domain.model.chat.ChatRemoteRoom
import com.brivirix.hd3.domain.model.chat.ChatRoomIdentity
import com.brivirix.hd3.domain.model.chat.MessageWithMentions
import com.brivirix.hd3.domain.model.chat.ChatRoomType
import com.brivirix.hd3.domain.model.cloudstorage.AttachmentLinkShareOptions
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.LoginRequest
import com.brivirix.hd3.domain.model.drive.DriveUploadFile
import com.brivirix.hd3.domain.model.drive.JiranCloudStorageShareLink
import com.brivirix.hd3.domain.model.signature.SignatureContentData
import com.brivirix.hd3.domain.platform.cypher.file.LocalFile
import com.brivirix.server.chat.ChatServer
import com.brivirix.server.cloud.DirectCloudServer
import okhttp3.mockwebserver.MockWebServer
import com.brivirix.server.nfal.NfalServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The example: starts the stand-in servers, builds the library's managers as the app does, makes a
 * few calls and prints what came back. Run with `mvn -B test -Dtest=BackEndExample`.
 */
@RunWith(RobolectricTestRunner::class)
class BackEndExample {
    @Test
    fun run() {
        val nfal = NfalServer().start()
        // ChatServer is handed the NfalServer's state object, so both servers see the same
        // workspace and sessions.
        val chats = ChatServer(nfal.state)
        // ChatServer becomes the dispatcher, so it answers every request that reaches this
        // MockWebServer.
        val chatServer = MockWebServer().apply { dispatcher = chats; start() }
        try {
            // The workspace and its enable_chat flag exist in the server state before any client
            // call is made.
            nfal.state.createWorkspace("Corp", "kim@corp.example").config["enable_chat"] = true
            val app = App(RuntimeEnvironment.getApplication(), nfal.url)
            app.chat.endpoint = chatServer.url("/").toString()
            // The socket address reuses the MockWebServer host and port with the ws scheme,
            // because the same server takes the socket.
            app.chat.websocketEndpoint = "ws://${chatServer.hostName}:${chatServer.port}"

            val account = app.addAccount("kim@corp.example", "secret")
            // The returned token holds the workspace id and the platform access token; the next
            // line looks the token up in the server state, showing that both sides agree.
            val token = app.nfalManager.registerNFAL(account)
            println("registered ${account.emailAddress}: workspace ${token.workspaceId}, platform token ${token.pAccessToken}")
            println("server knows the token as: ${nfal.state.session(token.pAccessToken)}")

            // The provision goes to the NFAL manager before its chatApiManager is read on the next
            // line.
            app.nfalManager.onUpdateWorkspaceProvision(app.workspace.provision)
            val chat = app.nfalManager.chatApiManager
            val created = runBlocking { chat.createRoom(ChatRemoteRoom(title = "Lunch", primaryId = "lunch", roomType = ChatRoomType.Channel)) }
            // The room is looked up by the primary id given to createRoom; the !! fails the test
            // if it is missing.
            val room = chat.chatRepository.findChatRoom("lunch")!!
            println("chat room created: $created, stored as room ${room.chatRoomId} \"${room.chatRoomDisplayName}\"")
            val sent = runBlocking {
                chat.messageApi.sendMessage(ChatRoomIdentity(account, room, -1), "lunch", MessageWithMentions("Noodles at noon?", null), emptyList(), null)
            }
            // latestChatItem reads back the newest stored item of the room, so the printout shows
            // what was saved, or null if nothing was.
            println("message sent: $sent, stored as \"${chat.chatMessageRepository.latestChatItem(room.chatRoomId)?.content}\"")
            // Chat's start syncs the rooms on connect and again a second after the network came up:
            // the second sync is awaited, so none is left running when the servers stop.
            var roomSyncs = 0
            while (roomSyncs < 2) {
                // If no request arrives for 10 seconds, takeRequest returns null and the loop ends
                // instead of hanging.
                val request = chatServer.takeRequest(10, TimeUnit.SECONDS) ?: break
                if (request.path!!.startsWith("/api/chat/rooms?skip=0&")) roomSyncs++
            }
            // Waits for the first sync state other than Loading, so the sync has finished and not
            // merely started.
            runBlocking { chat.observableSyncRoomState.first { it != BrowseSyncStatus.Loading } }
            // The callback is left empty; the loop below polls every 20 ms until the server
            // reports the account's socket closed, so the socket is not cut when the server shuts
            // down.
            chat.closeChatClient {}
            while (chats.isSocketOpen("kim@corp.example")) Thread.sleep(20)

            app.signatureSync.addItem("Work", SignatureContentData("<p>Kim, Corp</p>"))
            // The signature added above is synced before the list is read and printed.
            app.signatureSync.syncItems()
            println("signatures synced: ${app.signatures.signatures.map { "${it.title}: ${it.content.content}" }}")

            // The app id, key, company and user registered here are the same values the
            // LoginRequest below sends.
            val directCloud = DirectCloudServer().apply { appKeys["mail-app"] = "key-1"; addUser("acme", "kim", "pw") }
            directCloud.server.start()
            try {
                val cloud = CloudApp(app, directCloud.baseUrl, "").directCloudManager()
                val file = File(app.context.cacheDir, "hello.txt").apply { writeText("Hello from the example") }
                // Login runs first in the same coroutine; the progress callback ignores its
                // values, and the error callback rethrows, so a failed upload fails the test.
                val link = runBlocking {
                    cloud.login(LoginRequest("mail-app", "key-1", "acme", "kim", "pw"))
                    cloud.uploadFilesAndCreateLinks(listOf(DriveUploadFile("hello.txt", LocalFile(file))), AttachmentLinkShareOptions(), { _, _ -> }, { _, e -> throw e })
                }.single() as JiranCloudStorageShareLink
                println("uploaded ${link.name} to DirectCloud: share link ${link.path}")
            } finally {
                // The cloud server is stopped in its own finally, before the chat and NFAL
                // servers.
                directCloud.server.shutdown()
            }
        } finally {
            chatServer.shutdown()
            nfal.stop()
        }
    }
}
