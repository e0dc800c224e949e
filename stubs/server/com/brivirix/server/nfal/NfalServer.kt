// Stand-in for the NFAL platform server on 127.0.0.1: its REST API (v1/...), its GraphQL endpoint,
// the autodiscover and app-config services, the office-vault answer stream and the files it
// serves. Written from the client code's contract; every answer is computed from NfalState.
package com.brivirix.server.nfal

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64
import java.util.Random
import java.util.UUID
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class NfalServer(val state: NfalState = NfalState()) : Dispatcher() {
    private val server = MockWebServer()
    private val random = Random()

    /** The server's origin, with no trailing slash, as the app's NFAL URL is given. */
    lateinit var url: String
        private set

    fun start(): NfalServer {
        server.dispatcher = this
        server.start()
        url = server.url("/").toString().removeSuffix("/")
        return this
    }

    fun stop() = server.shutdown()

    private class Fail(val status: Int, val body: String = "{}") : Exception()

    override fun dispatch(request: RecordedRequest): MockResponse = try {
        route(request)
    } catch (e: Fail) {
        MockResponse().setResponseCode(e.status).setBody(e.body)
    }

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val method = request.method!!
        return when {
            path == "/graphql" && request.getHeader("Content-Type")!!.startsWith("multipart/") -> uploadPhoto(request)
            path == "/graphql" -> graphql(request)
            path.startsWith("/v1/provisioning/public_key/") -> ok(JSONObject().put("version", state.keyVersion).put("publicKey", state.publicKeyText))
            path.startsWith("/v1/auth/s1/login/verify/") -> loginVerify(decrypt(request))
            path.startsWith("/v1/auth/register/") -> register(decrypt(request))
            path.startsWith("/v1/payment/workspace/") -> workspaceList(decrypt(request))
            path.startsWith("/v1/payment/subscribe/") -> subscribe(decrypt(request))
            path.startsWith("/v1/auth/landing/") -> landing(path.substringAfterLast('/'), JSONObject(request.body.readUtf8()))
            path.startsWith("/v1/meeting/landing/") -> ok(JSONObject().put("auth_url", "$url/meeting/${path.substringAfterLast('/')}?type=${request.requestUrl!!.queryParameter("type")}"))
            path == "/v1/autodiscover/autoconfig" -> autoconfig(request.requestUrl!!.queryParameter("email")!!)
            path == "/v1/autodiscover/json" -> autodiscover(request.requestUrl!!.queryParameter("email")!!)
            path.endsWith("/v1/provisioning/appconfig") -> appConfig(path.removeSuffix("v1/provisioning/appconfig"), JSONObject(request.body.readUtf8()))
            path == "/api/v1/ssequery/stream" -> vaultStream(JSONObject(request.body.readUtf8()))
            path.startsWith("/files/") -> state.files[path]?.let { MockResponse().setBody(Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
            else -> authenticated(request, path, method)
        }
    }

    // ---- REST calls that carry the workspace token

    private fun authenticated(request: RecordedRequest, path: String, method: String): MockResponse {
        val session = requireSession(request)
        val body by lazy { request.body.readUtf8() }
        return when {
            path == "/v1/settings/workspace/send/otp" -> sendOtp(JSONObject(body))
            path == "/v1/settings/workspace/verify/otp" -> verifyOtp(JSONObject(body))
            path.startsWith("/v1/settings/workspace/change/") -> changeWorkspace(session, decrypt(request))
            path == "/v1/provisioning/workspace" -> provisioning(session, JSONObject(body))
            path == "/v1/priority_inbox/classify" && method == "POST" -> classify(JSONObject(body))
            path == "/v1/priority_inbox/classify" && method == "PUT" -> updateClassify(JSONObject(body))
            path == "/v1/priority_inbox/classify/valid_account" -> validClassify(JSONObject(body))
            path == "/v1/auth/login/mobile" -> webLogin(session, JSONObject(body), JSONObject(body).optString("after_redirect_path"))
            path == "/v1/darkweb/login/mobile" -> webLogin(session, JSONObject(body), "/darkweb")
            path == "/v1/auth/obo_token" -> obo(session, JSONObject(body))
            path.startsWith("/v1/sori/") -> sori(session, path.removePrefix("/v1/sori/"), JSONObject(body))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun bearer(request: RecordedRequest): String? =
        request.getHeader("Authorization")?.removePrefix("JWT ")

    /** The caller's session; 401 without a live token, 494 when its workspace is closed to it. */
    private fun requireSession(request: RecordedRequest): NfalState.Session {
        val session = state.session(bearer(request)) ?: throw Fail(401)
        val workspace = state.workspaces[session.workspaceId]!!
        workspace.bizCode?.let { throw Fail(494, JSONObject().put("code", it).toString()) }
        if (workspace.expired) throw Fail(494, JSONObject().put("message", "workspace expired").toString())
        return session
    }

    private fun ok(data: Any?): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("code", 200).put("message", "ok").put("total", -1).put("data", data ?: JSONObject.NULL).toString())

    private fun refuse(code: Int, message: String): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("code", code).put("message", message).put("total", -1).toString())

    /**
     * Reads an encrypted body: the hybrid {d, k, i, s} form (AES key under RSA-OAEP; d is the
     * AES-GCM ciphertext followed by its tag, which decrypting verifies, and the plaintext is
     * checked against the SHA-256 in s), or the whole JSON under RSA-OAEP.
     */
    fun decrypt(request: RecordedRequest): JSONObject {
        val bytes = request.body.readByteArray()
        val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").apply { init(Cipher.DECRYPT_MODE, state.keyPair.private) }
        if (request.getHeader("Content-Type")!!.startsWith("application/octet-stream")) {
            return JSONObject(String(rsa.doFinal(bytes), Charsets.UTF_8))
        }
        val body = JSONObject(String(bytes, Charsets.UTF_8))
        val b64 = Base64.getMimeDecoder()
        val key = rsa.doFinal(b64.decode(body.getString("k")))
        val iv = b64.decode(body.getString("i"))
        val aes = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)) }
        val plain = try { aes.doFinal(b64.decode(body.getString("d"))) } catch (e: AEADBadTagException) { throw Fail(400) }
        val hash = MessageDigest.getInstance("SHA-256").digest(plain).joinToString("") { "%02x".format(it) }
        if (hash != body.getString("s")) throw Fail(400)
        return JSONObject(String(plain, Charsets.UTF_8))
    }

    // ---- registration and workspaces

    private fun loginVerify(body: JSONObject): MockResponse {
        val user = state.users[body.getString("email").lowercase()]
        if (user?.password == null || user.password != body.getString("password")) throw Fail(401)
        return ok(JSONObject().put("consumer_id", user.email.hashCode().toLong() and 0xffff).put("user_id", user.id.hashCode().toLong() and 0xffffff)
            .put("name", user.displayName ?: user.email.substringBefore('@')).put("code", "OK"))
    }

    private fun register(body: JSONObject): MockResponse {
        val address = body.getString("email").lowercase()
        val email = address.substringBefore("::")
        val owner = address.substringAfter("::", "").ifEmpty { null }
        val digest = body.optString("connectionDigest").ifEmpty { null }
        // The user is the one the digest's account belongs to, the primary e-mail sent, or the
        // (owner) address itself.
        val userEmail = digest?.let { state.accounts[it]?.userEmail }
            ?: body.optString("primaryEmail").ifEmpty { null }?.lowercase()
            ?: owner ?: email
        val user = state.user(userEmail)
        if (body.optString("password").isNotEmpty() && user.password == null) user.password = body.getString("password")
        val workspace = if (body.isNull("workspaceId")) state.defaultWorkspace(user.email)
            else state.workspaces[body.getInt("workspaceId")] ?: return refuse(404, "no such workspace")
        val role = workspace.members.getOrPut(user.email) { "member" }
        val account = state.accounts.values.firstOrNull { it.email == email && it.ownerEmail == owner && it.workspaceId == workspace.id }
            ?: NfalState.MailAccount(UUID.randomUUID().toString().replace("-", ""), email, user.email, workspace.id).also {
                it.ownerEmail = owner
                state.accounts[it.digest] = it
            }
        account.provider = body.optString("provider")
        account.protocol = body.optString("protocol")
        account.ewsUri = body.optString("ewsURI")
        account.username = body.optString("username")
        account.port = if (body.isNull("port")) null else body.optInt("port")
        account.encryption = body.optString("encryption").ifEmpty { null }
        body.optString("deviceUUID").ifEmpty { null }?.let { account.devices.add(it) }
        val (access, refresh) = state.issueTokens(user.email, workspace.id)
        return ok(JSONObject().put("result", "success").put("msg", "registered").put("value", account.digest)
            .put("accessToken", "mail-" + UUID.randomUUID()).put("pAccessToken", access).put("pRefreshToken", refresh)
            .put("workspaceId", workspace.id.toString()).put("role", role).put("code", 0))
    }

    private fun workspaceList(body: JSONObject): MockResponse {
        val email = body.getString("email").lowercase()
        val list = JSONArray()
        state.workspaces.values.sortedBy { it.id }.filter { it.members.containsKey(email) }.forEach {
            list.put(JSONObject().put("isActive", !it.expired).put("status", if (it.expired) "expired" else "active")
                .put("type", if (it.members.size > 1) "team" else "personal").put("workspace_id", it.id)
                .put("workspace_name", it.name).put("product_name", if (it.paid) "business" else "free")
                .put("payment_type", if (it.paid) "paid" else "free").put("next_bill_date", JSONObject.NULL)
                .put("icon_url", it.iconUrl ?: JSONObject.NULL).put("user_email", email))
        }
        val connected = state.accounts.values.any { it.email == email || it.userEmail == email }
        return ok(JSONObject().put("connected_account", connected).put("workspace_list", list))
    }

    /** Keeps the purchase; whether it counts is the workspace's paid state, which only a test sets. */
    private fun subscribe(body: JSONObject): MockResponse {
        val workspace = state.workspaces[body.optInt("workspaceId", -1)] ?: return refuse(404, "no such workspace")
        synchronized(workspace.purchases) { workspace.purchases.add(body.toMap()) }
        return ok(JSONObject().put("status", workspace.paid))
    }

    private fun sendOtp(body: JSONObject): MockResponse {
        val email = body.getString("email").lowercase()
        val otp = "%06d".format(random.nextInt(1_000_000))
        state.otps[email] = otp to System.currentTimeMillis() + OTP_SECONDS * 1000
        return ok(JSONObject().put("email", email).put("otp_expires_in", OTP_SECONDS.toDouble()))
    }

    private fun verifyOtp(body: JSONObject): MockResponse {
        val email = body.getString("email").lowercase()
        val (otp, expiresAt) = state.otps[email] ?: return refuse(400, "no otp")
        if (otp != body.getString("otp") || expiresAt < System.currentTimeMillis()) return refuse(400, "wrong otp")
        state.otps.remove(email)
        val verifier = UUID.randomUUID().toString()
        state.verifiers[verifier] = email
        return ok(JSONObject().put("request_verifier", verifier))
    }

    private fun changeWorkspace(session: NfalState.Session, body: JSONObject): MockResponse {
        val email = body.getString("email").lowercase()
        if (state.verifiers.remove(body.getString("request_verifier")) != email) throw Fail(403)
        val workspace = state.workspaces[body.getInt("workspace_id")]
        if (workspace == null || !workspace.members.containsKey(email)) throw Fail(403)
        val (access, refresh) = state.issueTokens(email, workspace.id)
        return ok(JSONObject().put("email", email).put("access_token", access).put("refresh_token", refresh)
            .put("workspace_id", workspace.id.toString()))
    }

    private fun provisioning(session: NfalState.Session, body: JSONObject): MockResponse {
        val workspace = state.workspaces[body.getInt("workspace_id")] ?: return refuse(404, "no such workspace")
        if (!workspace.members.containsKey(session.email)) return refuse(403, "not a member")
        return ok(JSONObject().put("config", JSONObject(workspace.config)))
    }

    // ---- priority inbox

    private fun account(email: String) = state.accounts.values.firstOrNull { it.email == email.lowercase() }

    private fun classify(body: JSONObject): MockResponse {
        val account = account(body.getString("account")) ?: return refuse(404, "no such account")
        val since = parseDate(body.getString("last_updated"))
        val changed = JSONArray()
        account.classify.filter { it.value.second > since }.forEach { (sender, v) -> changed.put(JSONObject().put("sender", sender).put("priority", v.first)) }
        val result = JSONArray()
        val senders = body.optJSONArray("sender") ?: JSONArray()
        for (i in 0 until senders.length()) {
            val sender = senders.getString(i)
            result.put(JSONObject().put("sender", sender).put("priority", account.classify[sender]?.first ?: 0))
        }
        val latest = account.classify.values.maxOfOrNull { it.second } ?: since
        return ok(JSONObject().put("last_updated", formatDate(maxOf(latest, since))).put("changed", changed).put("priority_result", result))
    }

    private fun updateClassify(body: JSONObject): MockResponse {
        val account = account(body.getString("account")) ?: return refuse(404, "no such account")
        val data = body.getJSONArray("data")
        val now = System.currentTimeMillis()
        for (i in 0 until data.length()) {
            val item = data.getJSONObject(i)
            account.classify[item.getString("sender")] = item.optInt("priority", 0) to now
        }
        return ok(JSONObject().put("result", true))
    }

    private fun validClassify(body: JSONObject): MockResponse {
        val account = account(body.getString("account"))
        return ok(JSONObject().put("account", body.getString("account")).put("valid", account?.classifyEnabled == true))
    }

    // ---- web pages

    /** A one-time login to [path] of the web console, for a member of the workspace the body names. */
    private fun webLogin(session: NfalState.Session, body: JSONObject, path: String): MockResponse {
        val workspace = body.optString("workspace_id").toIntOrNull()?.let { state.workspaces[it] }
        if (workspace == null || !workspace.members.containsKey(session.email)) return refuse(403, "not a member")
        val ticket = UUID.randomUUID().toString()
        state.oneTimeLogins[ticket] = session.email to path
        return ok(JSONObject().put("redirect_url", "$url/web/login?ticket=$ticket&next=$path"))
    }

    private fun landing(target: String, body: JSONObject): MockResponse =
        ok(JSONObject().put("auth_url", "$url/landing/$target?email=${body.optString("email")}&type=${body.optString("type")}&schema=${body.optString("schema")}"))

    /** Stores the OBO token on the caller's account it was issued for: the app's token names its address ("obo-<address>"). */
    private fun obo(session: NfalState.Session, body: JSONObject): MockResponse {
        val token = body.getString("obo_token")
        val account = state.accounts.values.firstOrNull { it.userEmail == session.email && it.workspaceId == session.workspaceId && token.lowercase() == "obo-" + it.email }
            ?: return refuse(404, "no account")
        account.oboToken = token
        return ok(JSONObject().put("status", true))
    }

    // ---- discovery and managed configuration

    private fun autoconfig(email: String): MockResponse {
        val server = state.mailServers[email.substringAfter('@').lowercase()] ?: return refuse(404, "unknown domain")
        return ok(JSONObject(server))
    }

    private fun autodiscover(email: String): MockResponse {
        val path = state.configPaths[email.substringAfter('@').lowercase()] ?: return refuse(404, "unknown domain")
        return ok(JSONObject().put("url", "$url$path"))
    }

    private fun appConfig(path: String, body: JSONObject): MockResponse {
        val domainPath = state.configPaths[body.getString("email").substringAfter('@').lowercase()]
        if (domainPath != path) return MockResponse().setBody(JSONObject().put("code", "404").put("message", "unknown").toString())
        val list = JSONArray()
        state.appConfigs[path].orEmpty().forEach { list.put(JSONObject(it)) }
        return MockResponse().setBody(JSONObject().put("code", "200").put("message", "").put("data", JSONObject().put("appconfig", list)).toString())
    }

    /** Answers the question word by word as server-sent events, naming how many documents it read. */
    private fun vaultStream(body: JSONObject): MockResponse {
        val sse = StringBuilder()
        val words = "Answer to \"${body.getString("query")}\" from ${body.getInt("num_docs")} documents of ${body.getJSONArray("user_emails").join(", ").replace("\"", "")}".split(' ')
        words.forEachIndexed { i, word ->
            sse.append("data: ").append(JSONObject().put("type", "answer").put("content", if (i == 0) word else " $word")).append("\n\n")
        }
        sse.append("data: ").append(JSONObject().put("type", "done")).append("\n\n")
        return MockResponse().setHeader("Content-Type", "text/event-stream").setBody(sse.toString())
    }

    // ---- user photo (GraphQL multipart upload)

    private fun uploadPhoto(request: RecordedRequest): MockResponse {
        val session = requireSession(request)
        val contentType = request.getHeader("Content-Type")!!
        val boundary = contentType.substringAfter("boundary=")
        val reader = okhttp3.MultipartReader(request.body, boundary)
        var image: ByteArray? = null
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val bytes = part.body.readByteArray()
            if (disposition.contains("name=\"1\"")) image = bytes
        }
        val data = image ?: return MockResponse().setBody(JSONObject().put("data", JSONObject().put("uploadImageFile", JSONObject().put("ok", false).put("errors", "no file"))).toString())
        val path = "/files/avatar/${UUID.randomUUID()}.png"
        state.files[path] = data
        state.user(session.email).avatarUrl = url + path
        return MockResponse().setBody(JSONObject().put("data", JSONObject().put("uploadImageFile",
            JSONObject().put("url", url + path).put("ok", true).put("errors", JSONObject.NULL))).toString())
    }

    // ---- Sori

    private fun sori(session: NfalState.Session, call: String, body: JSONObject): MockResponse = when (call) {
        "get_login_token" -> {
            if (body.optString("server_pwd") != state.soriSecret) throw Fail(403)
            val email = body.getString("email").lowercase()
            val created = !state.soriUsers.containsKey(email)
            val userId = state.soriUsers.getOrPut(email) { "sori-" + UUID.randomUUID() }
            ok(JSONObject().put("token", "st-" + UUID.randomUUID()).put("userId", userId).put("email", email)
                .put("accountCreated", created).put("sourceIp", "127.0.0.1"))
        }
        "get_notifications" -> {
            val counts = state.soriUnread[body.getString("email").lowercase()].orEmpty()
            val roomId = body.optString("roomId").ifEmpty { null }
            ok(JSONObject().put("nrOfNewNotifications", if (roomId != null) counts[roomId] ?: 0 else counts.values.sum()))
        }
        "subscribe_notifications" -> {
            state.soriSubscriptions.add(Triple(body.getString("email").lowercase(), body.getString("uuid"), body.getString("callbackURL")))
            ok(JSONObject().put("result", "subscribed"))
        }
        "unsubscribe_notifications" -> {
            val removed = state.soriSubscriptions.remove(Triple(body.getString("email").lowercase(), body.getString("uuid"), body.getString("callbackURL")))
            ok(JSONObject().put("result", if (removed) "unsubscribed" else "not subscribed"))
        }
        "create_room" -> {
            if (body.optString("server_pwd") != state.soriSecret) throw Fail(403)
            val members = body.optJSONArray("memberEmails")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
            val roomId = body.getString("roomId")
            val created = state.soriRooms.putIfAbsent(roomId, body.optString("title") to members + body.getString("creatorEmail")) == null
            ok(JSONObject().put("result", if (created) "created" else "exists"))
        }
        "get_member_exists" -> {
            val emails = body.getJSONArray("emails")
            ok(JSONObject().put("result", JSONArray((0 until emails.length()).map {
                JSONObject().put("email", emails.getString(it)).put("exists", state.soriUsers.containsKey(emails.getString(it).lowercase()))
            })))
        }
        "get_user_rooms" -> {
            val email = body.getString("email").lowercase()
            val rooms = state.soriRooms.filter { email in it.value.second }.keys.take(body.optInt("maxCount", 100))
            ok(JSONObject().put("user", state.soriUsers[email]?.let { JSONObject().put("id", it).put("email", email) } ?: JSONObject.NULL)
                .put("rooms", JSONArray(rooms.map { JSONObject().put("id", it) })))
        }
        else -> MockResponse().setResponseCode(404)
    }

    // ---- GraphQL

    private fun graphql(request: RecordedRequest): MockResponse {
        val body = JSONObject(request.body.readUtf8())
        val operation = body.getString("operationName")
        val variables = body.optJSONObject("variables") ?: JSONObject()
        if (operation == "refresh_token") return refreshToken(bearer(request))
        val session = requireSession(request)
        val user = state.user(session.email)
        val data: JSONObject = when (operation) {
            "get_user" -> JSONObject().put("me", obj("UserNode").put("id", user.id).put("email", user.email)
                .put("displayName", user.displayName ?: JSONObject.NULL).put("avatarUrl", user.avatarUrl ?: JSONObject.NULL)
                .put("suggestion", user.suggestion ?: JSONObject.NULL))
            "update_user" -> {
                user.displayName = variables.getString("displayName")
                JSONObject().put("updateUser", payload("UpdateUserPayload", true))
            }
            "workspace_info" -> {
                val workspace = state.workspaces[variables.getInt("workspaceId")]
                if (workspace == null || !workspace.members.containsKey(user.email)) return gqlError(404, "no such workspace")
                JSONObject().put("getWorkspaceInfo", obj("WorkspaceInfoNode").put("workspaceName", workspace.name)
                    .put("iconUrl", workspace.iconUrl ?: JSONObject.NULL).put("role", workspace.members[user.email]))
            }
            "checkPayment" -> {
                val workspace = state.workspaces[variables.optInt("workspaceId", session.workspaceId)]!!
                JSONObject().put("checkPayment", obj("CheckPaymentPayload").put("ok", true).put("result", JSONObject()
                    .put("isActive", workspace.paid).put("type", if (workspace.paid) "paid" else "free")
                    .put("product_name", if (workspace.paid) "business" else "free").put("status", if (workspace.paid) "active" else "unpaid")
                    .put("workspace_name", workspace.name).put("email", user.email)))
            }
            "obtain_access_token", "graph_obtain_access_token" -> {
                val account = state.account(variables.optString("connectionDigest").ifEmpty { null }, variables.optString("email").ifEmpty { null })
                    ?: return gqlError(404, "no such account")
                val token = (if (operation == "graph_obtain_access_token") "graph-" else "provider-") + UUID.randomUUID()
                state.providerTokens[token] = account.digest
                JSONObject().put("obtainAccessToken", payload("ObtainAccessTokenPayload", true).put("accessToken", token)
                    .put("expiresAt", (System.currentTimeMillis() / 1000 + 3600).toInt()))
            }
            "unregister_account" -> {
                val account = identity(variables) ?: return gqlError(404, "no such account")
                val removed = account.devices.remove(variables.getString("deviceUuid"))
                JSONObject().put("unregister", payload("UnregisterPayload", removed))
            }
            "update_account" -> {
                val account = identity(variables) ?: return gqlError(404, "no such account")
                val input = variables.getJSONObject("accountData")
                if (input.has("ewsUri")) account.ewsUri = input.optString("ewsUri")
                if (input.has("port")) account.port = input.optInt("port")
                if (input.has("encryption")) account.encryption = input.optString("encryption")
                JSONObject().put("updateAccount", payload("UpdateAccountPayload", true).put("account", obj("AccountNode").put("email", account.addressTextOf())))
            }
            "update_account_device" -> {
                val account = identity(variables) ?: return gqlError(404, "no such account")
                val uuid = variables.getString("deviceUuid")
                val input = variables.optJSONObject("accountDeviceData") ?: JSONObject()
                if (input.has("active")) account.deviceActive[uuid] = input.getBoolean("active")
                input.optJSONArray("folderList")?.let { a -> account.deviceFolders[uuid] = (0 until a.length()).map { a.getString(it) } }
                JSONObject().put("updateAccountdevice", payload("UpdateAccountDevicePayload", true)
                    .put("accountdevice", obj("AccountDeviceNode").put("active", account.deviceActive[uuid] ?: false)))
            }
            "update_device" -> {
                val workspace = state.workspaces[variables.optInt("workspaceId", session.workspaceId)]!!
                val newUuid = variables.optJSONObject("deviceData")?.optString("deviceUuid").orEmpty()
                if (workspace.closed) return gqlError(700, "workspace closed")
                if (newUuid.isNotEmpty() && newUuid != variables.getString("deviceUuid") && state.devices.containsKey(newUuid)) return gqlError(603, "device id in use")
                updateDevice(session, variables)
            }
            "update_user_workspace_device" -> {
                val workspace = state.workspaces[variables.optInt("workspaceId", session.workspaceId)]!!
                val uuid = variables.getString("deviceUuid")
                val ok = if (variables.getBoolean("active")) activate(workspace, uuid) else workspace.activeDevices.remove(uuid)
                JSONObject().put("updateUserworkspacedevice", payload("UpdateUserWorkspaceDevicePayload", ok))
            }
            "get_signatures", "get_signature_with_filter" -> {
                val id = variables.optJSONObject("filters")?.optString("id")?.ifEmpty { null }
                val edges = JSONArray()
                synchronized(user.signatures) { user.signatures.filter { id == null || it.id == id }.toList() }.forEach {
                    edges.put(obj("UserSignatureEdge").put("node", obj("UserSignatureNode").put("id", "node-" + it.id).put("userId", 1)
                        .put("signatureId", it.id.hashCode()).put("default", it.isDefault).put("signature", signature(it))))
                }
                JSONObject().put("allUserSignatures", obj("UserSignatureConnection").put("edges", edges))
            }
            "create_signature" -> {
                val signature = NfalState.Signature(state.newSignatureId(), variables.getString("title"), variables.getString("content"))
                synchronized(user.signatures) { user.signatures.add(signature) }
                JSONObject().put("createSignature", payload("CreateSignaturePayload", true).put("signature", signature(signature)))
            }
            "update_signature", "update_signature_title" -> {
                val signature = user.findSignature(variables.getString("signatureGid")) ?: return gqlError(404, "no such signature")
                if (variables.has("title")) signature.title = variables.getString("title")
                if (variables.has("content")) signature.content = variables.getString("content")
                JSONObject().put("updateSignature", payload("UpdateSignaturePayload", true).put("signature", signature(signature)))
            }
            "delete_signature" -> {
                val ids = variables.getJSONArray("signatureGids")
                val removed = (0 until ids.length()).mapNotNull { user.findSignature(ids.getString(it)) }
                synchronized(user.signatures) { user.signatures.removeAll(removed) }
                JSONObject().put("deleteSignature", payload("DeleteSignaturePayload", removed.isNotEmpty())
                    .put("results", JSONArray(removed.map { signature(it) })))
            }
            "set_default_signature" -> {
                val signature = user.findSignature(variables.getString("signatureGid")) ?: return gqlError(404, "no such signature")
                val isDefault = variables.optBoolean("isDefault", true)
                synchronized(user.signatures) { if (isDefault) user.signatures.forEach { it.isDefault = false } }
                signature.isDefault = isDefault
                JSONObject().put("defaultSignature", payload("DefaultSignaturePayload", true).put("result", true))
            }
            "get_office_note_token" -> {
                val token = "note-" + UUID.randomUUID()
                state.officeNoteTokens[token] = session.email
                JSONObject().put("getOfficeNoteToken", obj("OfficeNoteTokenPayload").put("accessToken", token))
            }
            else -> return gqlError(400, "unknown operation $operation")
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(JSONObject().put("data", data).toString())
    }

    private fun NfalState.User.findSignature(id: String) = synchronized(signatures) { signatures.firstOrNull { it.id == id } }

    private fun NfalState.MailAccount.addressTextOf() = with(state) { addressText() }

    private fun identity(variables: JSONObject) =
        state.account(variables.optString("connectionDigest").ifEmpty { null }, variables.optString("accountEmail").ifEmpty { null })

    private fun refreshToken(token: String?): MockResponse {
        state.refreshStatus?.let { return MockResponse().setResponseCode(it) }
        state.refreshTokens[token ?: ""]?.let { state.workspaces[it.workspaceId]?.bizCode }?.let { return gqlError(it, "workspace blocked") }
        val session = state.refreshTokens.remove(token ?: "") ?: return gqlError(600, "invalid refresh token")
        val (access, refresh) = state.issueTokens(session.email, session.workspaceId)
        return MockResponse().setBody(JSONObject().put("data", JSONObject().put("refreshToken", obj("RefreshPayload")
            .put("payload", JSONObject().put("email", session.email)).put("refreshExpiresIn", state.refreshExpiresIn)
            .put("token", access).put("refreshToken", refresh))).toString())
    }

    private fun updateDevice(session: NfalState.Session, variables: JSONObject): JSONObject {
        val workspace = state.workspaces[variables.optInt("workspaceId", session.workspaceId)]!!
        val oldUuid = variables.getString("deviceUuid")
        val input = variables.optJSONObject("deviceData") ?: JSONObject()
        val uuid = input.optString("deviceUuid").ifEmpty { oldUuid }
        val device = state.devices.remove(oldUuid)?.takeIf { uuid != oldUuid }?.let { old ->
            NfalState.Device(uuid).apply { fcmToken = old.fcmToken; os = old.os; type = old.type; name = old.name }
        } ?: state.devices.getOrPut(uuid) { NfalState.Device(uuid) }
        state.devices[uuid] = device
        if (workspace.activeDevices.remove(oldUuid)) workspace.activeDevices.add(uuid)
        input.optString("fcmToken").ifEmpty { null }?.let { device.fcmToken = it }
        input.optString("os").ifEmpty { null }?.let { device.os = it }
        input.optString("type").ifEmpty { null }?.let { device.type = it }
        input.optString("name").ifEmpty { null }?.let { device.name = it }
        input.optString("osVersion").ifEmpty { null }?.let { device.osVersion = it }
        input.optString("appVersion").ifEmpty { null }?.let { device.appVersion = it }
        val active = activate(workspace, uuid)
        return JSONObject().put("updateDevice", payload("UpdateDevicePayload", true).put("active", active)
            .put("device", obj("DeviceNode").put("deviceUuid", uuid).put("fcmToken", device.fcmToken ?: JSONObject.NULL)
                .put("type", device.type ?: JSONObject.NULL).put("name", device.name ?: JSONObject.NULL)
                .put("osVersion", device.osVersion ?: JSONObject.NULL).put("appVersion", device.appVersion ?: JSONObject.NULL)))
    }

    /** A device is let in while the workspace has room for it. */
    private fun activate(workspace: NfalState.Workspace, uuid: String): Boolean = synchronized(workspace) {
        uuid in workspace.activeDevices || (workspace.activeDevices.size < workspace.maxDevices && workspace.activeDevices.add(uuid))
    }

    private fun obj(typename: String) = JSONObject().put("__typename", typename)

    private fun payload(typename: String, ok: Boolean) = obj(typename).put("ok", ok).put("errors", JSONObject.NULL)

    private fun signature(s: NfalState.Signature) = obj("SignatureNode").put("id", s.id).put("title", s.title).put("content", s.content)

    private fun gqlError(code: Int, message: String): MockResponse =
        MockResponse().setBody(JSONObject().put("data", JSONObject.NULL).put("errors", JSONArray().put(JSONObject()
            .put("message", message).put("extensions", JSONObject().put("code", code)))).toString())

    companion object {
        const val OTP_SECONDS = 180

        private fun dateFormat() = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }

        fun formatDate(time: Long): String = dateFormat().format(time)

        fun parseDate(text: String): Long = runCatching { dateFormat().parse(text)!!.time }.getOrDefault(0L)

        private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { opt(it) }
    }
}
