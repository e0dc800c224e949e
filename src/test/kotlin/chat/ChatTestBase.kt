/*
 * Shared setup for the chat tests: runs the NFAL server and the chat server behind a
 * MockWebServer, builds the app against them with one chat-enabled workspace and three users, and
 * offers helpers to call the chat API as any user, create rooms and wait for asynchronous results.
 * start must run before any helper, since call needs the workspace id and chat needs the
 * registered account; stop tears the servers down after each test.
 */
package chat

import com.brivirix.app.App
import com.brivirix.hd3.domain.chat.ChatAppManager
import com.brivirix.server.chat.ChatServer
import com.brivirix.server.nfal.NfalServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/**
 * The NFAL and chat stand-ins, and an app registered with chat on: [chat] is the chat manager as
 * the app's factory built it for [ME].
 */
abstract class ChatTestBase {
    val nfal = NfalServer()
    val server = ChatServer(nfal.state)
    private val web = MockWebServer()
    lateinit var app: App
    lateinit var chat: ChatAppManager
    private var workspaceId = 0
    /**
     * Subclasses set this to true to keep the app's chat-restart hook, which runs the chat worker
     * that opens the socket.
     */
    open val realtime = false

    @Before
    fun start() {
        nfal.start()
        // The workspace is created with chat enabled and ME as its user; its id is kept for the
        // tokens call issues.
        workspaceId = nfal.state.createWorkspace("Corp", ME).apply { config["enable_chat"] = true }.id
        server.addUser(ME, "Kim")
        server.addUser(LEE, "Lee")
        server.addUser(PARK, "Park")
        // The dispatcher is set before the web server starts, so every request reaches the chat
        // server's handler.
        web.dispatcher = server
        web.start()
        app = App(RuntimeEnvironment.getApplication(), nfal.url)
        // In the background the socket's start syncs nothing by itself; only realtime tests run the
        // app's chat worker, which opens the socket.
        app.chat.activity.foreground = false
        // Replacing the hook with a no-op keeps the chat worker from starting outside realtime
        // tests.
        if (!realtime) app.jobs.onRestartChat = {}
        app.chat.endpoint = web.url("/").toString()
        app.chat.websocketEndpoint = "ws://${web.hostName}:${web.port}"
        app.nfalManager.registerNFAL(app.addAccount(ME, "secret"))
        app.nfalManager.onUpdateWorkspaceProvision(app.workspace.provision)
        // Read after registration and provisioning, once the NFAL manager holds the chat manager
        // for ME.
        chat = app.nfalManager.chatApiManager
    }

    @After
    fun stop() {
        // runCatching keeps a failing clear from skipping the server shutdowns below.
        runCatching { chat.clearChatData() }
        web.shutdown()
        nfal.stop()
    }

    /** A call of [email]'s own app to the chat server; the reply's `data`. */
    fun call(email: String, method: String, path: String, body: JSONObject? = null): Any? {
        // Each call gets a fresh access token for that user in the test workspace, so any user can
        // act without signing in through the app.
        val token = nfal.state.issueTokens(email, workspaceId).first
        val request = Request.Builder().url(web.url("/api/chat/$path"))
            .header("Authorization", "JWT $token").header("Email", email).header("Workspace-ID", workspaceId.toString())
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .build()
        val reply = OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
        // The reply's data may be an object, an array or absent; opt gives null when it is absent.
        return reply.opt("data")
    }

    /** A room [owner] made with [members]. */
    fun roomOf(owner: String, name: String, members: List<String>, type: String = "channel", primaryId: String = "p-$name"): Long {
        val body = JSONObject().put("display_name", name).put("description", "").put("primary_id", primaryId).put("type", type)
            .put("access_role", "all_member").put("members", JSONArray(members.map { JSONObject().put("email", it) }))
        // Rooms are open to all members and get primary id "p-" plus the name unless one is given;
        // the server's new chat_room_id is returned.
        return (call(owner, "POST", "rooms", body) as JSONObject).getLong("chat_room_id")
    }

    /** Waits up to five seconds for [check] to pass. */
    fun eventually(check: () -> Unit) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            try {
                return check()
            } catch (e: AssertionError) {
                // An assertion failure is retried every 20 ms until five seconds have passed, then
                // the last failure is rethrown.
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(20)
            } catch (e: NullPointerException) {
                // A NullPointerException, such as from !! on a room not yet stored, is retried the
                // same way and turned into a test failure on timeout.
                if (System.currentTimeMillis() > end) fail(e.toString())
                Thread.sleep(20)
            }
        }
    }

    companion object {
        const val ME = "kim@corp.example"
        const val LEE = "lee@corp.example"
        const val PARK = "park@corp.example"
    }
}
