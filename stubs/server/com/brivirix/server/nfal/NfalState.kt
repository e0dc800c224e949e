// Stand-in for the NFAL platform server's data: users, workspaces, registered mail accounts,
// tokens, devices, OTPs, signatures and the rest, kept in memory for the stand-in NfalServer.
package com.brivirix.server.nfal

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class NfalState {
    val keyPair: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val keyVersion = "v1"
    val publicKeyText: String = Base64.getEncoder().encodeToString(keyPair.public.encoded)

    class User(val email: String, var password: String? = null) {
        val id: String = UUID.randomUUID().toString()
        var displayName: String? = null
        var avatarUrl: String? = null
        var suggestion: String? = null
        val signatures = mutableListOf<Signature>()
    }

    class Workspace(val id: Int, var name: String) {
        var iconUrl: String? = null
        /** member e-mail to role */
        val members = ConcurrentHashMap<String, String>()
        var paid = false
        var expired = false
        /** closed by its owner: no device may join it (GraphQL code 700) */
        var closed = false
        /** a business block code (710-713) that every call answers, or null */
        var bizCode: Int? = null
        var maxDevices = 3
        val activeDevices: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val config: MutableMap<String, Any?> = ConcurrentHashMap()
        val purchases = mutableListOf<Map<String, Any?>>()
    }

    class MailAccount(val digest: String, var email: String, val userEmail: String, val workspaceId: Int) {
        var ownerEmail: String? = null
        var provider: String? = null
        var protocol: String? = null
        var ewsUri: String? = null
        var port: Int? = null
        var encryption: String? = null
        var username: String? = null
        val devices: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val deviceActive = ConcurrentHashMap<String, Boolean>()
        val deviceFolders = ConcurrentHashMap<String, List<String>>()
        var oboToken: String? = null
        var classifyEnabled = true
        /** sender to (priority, time it was set) */
        val classify = ConcurrentHashMap<String, Pair<Int, Long>>()
    }

    data class Session(val email: String, val workspaceId: Int, var expiresAt: Long)

    data class Signature(val id: String, var title: String, var content: String, var isDefault: Boolean = false)

    class Device(val uuid: String) {
        var fcmToken: String? = null
        var os: String? = null
        var type: String? = null
        var name: String? = null
        var osVersion: String? = null
        var appVersion: String? = null
    }

    val users = ConcurrentHashMap<String, User>()
    val workspaces = ConcurrentHashMap<Int, Workspace>()
    val accounts = ConcurrentHashMap<String, MailAccount>()
    val accessTokens = ConcurrentHashMap<String, Session>()
    val refreshTokens = ConcurrentHashMap<String, Session>()
    val devices = ConcurrentHashMap<String, Device>()
    val otps = ConcurrentHashMap<String, Pair<String, Long>>()
    val verifiers = ConcurrentHashMap<String, String>()
    val providerTokens = ConcurrentHashMap<String, String>()
    /** Office Note token to the user it was issued to */
    val officeNoteTokens = ConcurrentHashMap<String, String>()
    val files = ConcurrentHashMap<String, ByteArray>()
    val oneTimeLogins = ConcurrentHashMap<String, Pair<String, String>>()
    /** mail domain to its server settings as the autoconfig answer gives them */
    val mailServers = ConcurrentHashMap<String, Map<String, Any?>>()
    /** mail domain to the path of its organisation's app config service on this server */
    val configPaths = ConcurrentHashMap<String, String>()
    /** config path to its organisation's managed configurations */
    val appConfigs = ConcurrentHashMap<String, List<Map<String, String>>>()
    val soriSecret = "YOUR_SORI_SECRET"
    val soriUsers = ConcurrentHashMap<String, String>()
    val soriUnread = ConcurrentHashMap<String, ConcurrentHashMap<String, Int>>()
    val soriSubscriptions: MutableSet<Triple<String, String, String>> = ConcurrentHashMap.newKeySet()
    val soriRooms = ConcurrentHashMap<String, Pair<String?, List<String>>>()
    /** the refresh call answers this HTTP status instead of new tokens when set (402, 403) */
    @Volatile var refreshStatus: Int? = null
    var accessTokenLifetimeMillis = 3_600_000L
    val refreshExpiresIn = 86_400
    private val nextWorkspaceId = AtomicInteger(100)
    private val nextSignatureId = AtomicInteger(1)

    fun user(email: String): User = users.getOrPut(email.lowercase()) { User(email.lowercase()) }

    fun createWorkspace(name: String, ownerEmail: String): Workspace {
        val workspace = Workspace(nextWorkspaceId.getAndIncrement(), name)
        workspace.members[ownerEmail.lowercase()] = "owner"
        workspaces[workspace.id] = workspace
        return workspace
    }

    /**
     * The workspace a user registers into when the request names none: the first one they are a
     * member of, or a new one of their own.
     */
    fun defaultWorkspace(email: String): Workspace =
        workspaces.values.sortedBy { it.id }.firstOrNull { it.members.containsKey(email) }
            ?: createWorkspace("${email.substringBefore('@')}'s workspace", email)

    fun issueTokens(email: String, workspaceId: Int): Pair<String, String> {
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        accessTokens[access] = Session(email, workspaceId, System.currentTimeMillis() + accessTokenLifetimeMillis)
        refreshTokens[refresh] = Session(email, workspaceId, System.currentTimeMillis() + refreshExpiresIn * 1000L)
        return access to refresh
    }

    /** The session of a live access token, or null when it is unknown or has expired. */
    fun session(token: String?): Session? =
        token?.let { accessTokens[it] }?.takeIf { it.expiresAt > System.currentTimeMillis() }

    /** Ends every access token of [email] now, as if it had timed out. */
    fun expireAccessTokens(email: String) {
        accessTokens.values.filter { it.email == email.lowercase() }.forEach { it.expiresAt = 0 }
    }

    /** A test's own call: the workspace has paid. */
    fun markPaid(workspaceId: Int) {
        workspaces[workspaceId]!!.paid = true
    }

    fun newSignatureId(): String = "U2lnbmF0dXJlTm9kZTo" + nextSignatureId.getAndIncrement()

    /** The registered mail account a GraphQL call names by digest or by address. */
    fun account(digest: String?, accountEmail: String?): MailAccount? =
        digest?.let { accounts[it] }
            ?: accountEmail?.let { e -> accounts.values.firstOrNull { it.addressText() == e.lowercase() } }

    fun MailAccount.addressText(): String = if (ownerEmail == null) email else "$email::$ownerEmail"
}
