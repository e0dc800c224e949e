// Stand-in for the calling app: builds this library's managers as the app does, handing in its
// repositories, DomainFactory, NFMVendor and managers (all stand-ins from this folder).
package com.brivirix.app

import android.content.Context
import com.brivirix.app.chat.AppChat
import com.brivirix.app.chat.noChat
import com.brivirix.hd3.domain.chat.ChatAppManager
import com.brivirix.hd3.domain.chat.IChatAppFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.HostAuthEntity
import com.brivirix.hd3.domain.platform.cypher.SecureString
import com.brivirix.nfm.NFMVendor
import com.brivirix.service.manager.NFALManagerImpl
import com.brivirix.service.manager.ReworkAppConfigDownloader
import com.brivirix.service.manager.SignatureSyncManagerImpl
import com.brivirix.service.manager.SoriAppManagerImpl
import java.io.File

class App(val context: Context, nfalUrl: String) {
    val root: File = File(context.filesDir, "app-" + System.nanoTime()).apply { mkdirs() }
    val files = AppFileManager(root)
    val preferences = InMemoryPreferenceRepository()
    lateinit var workspace: InMemoryWorkspaceRepository
    val accounts = InMemoryAccountRepository { workspace }
    val hostAuths = InMemoryHostAuthRepository(accounts)
    val compliance = InMemoryComplianceRepository()
    val chatMembers = InMemoryChatMemberRepository()
    val signatures = InMemorySignatureRepository()
    val vendor = AppVendor(nfalUrl)
    val network = AppNetworkManager()
    val sslPinning = AppSslPinningManager()
    val smime = AppSmimeManager()
    val deviceIds = AppDeviceIds()
    val environment = AppEnvironment()
    val license = AppLicenseManager { workspace }
    val jobs = AppJobWorker()
    val complianceManager = AppComplianceManager()
    val notifications = AppNotifications()
    val states = AppStates()
    val appConfigs = AppConfigs()
    val eml = AppEml()
    val bitmaps = AppBitmaps()
    val photos = AppPhotos()
    val strings = AppStrings()
    val factory = AppDomainFactory(this)
    val chat = AppChat(this)
    val signatureSync = SignatureSyncManagerImpl(accounts, signatures, factory)
    val sori = SoriAppManagerImpl(context, chat.notifications, accounts, preferences, factory)
    val appConfigStore = AppConfigBundleStore()
    val appConfigDownloader = ReworkAppConfigDownloader(context, vendor, appConfigStore, sslPinning, factory)

    /** Hands out the chat manager the workspace calls for; [create] is where chat is built. */
    var chatAppFactory = object : IChatAppFactory {
        override fun create(vendor: NFMVendor): ChatAppManager = create(this@App)
    }

    val nfalManager: NFALManagerImpl

    init {
        startFoundation()
        workspace = InMemoryWorkspaceRepository(root) { accounts }
        nfalManager = NFALManagerImpl(context, vendor, environment, accounts, compliance, photos, chatMembers, preferences,
            workspace, factory, bitmaps, chatAppFactory)
        factory.nfal = nfalManager
        jobs.onRestartChat = { chat.start() }
    }

    /** A mail account the user set up and the app saved: an IMAP login by default. */
    fun addAccount(email: String, password: String, protocol: String = "imap", serverType: String? = null): AccountEntity {
        val hostAuth = HostAuthEntity().apply {
            this.protocol = protocol
            loginId = email
            this.password = SecureString(password)
            address = "imap." + email.substringAfter('@')
            port = 993
            flags = HostAuthEntity.FLAG_SSL
        }
        val account = AccountEntity().apply {
            emailAddress = email
            displayName = email.substringBefore('@')
            this.serverType = serverType
            hostAuthRecv = hostAuth
        }
        return accounts.save(account)
    }

    companion object {
        /** How the app makes its chat manager: the real one where the workspace has chat. */
        var create: (App) -> ChatAppManager = { it.chat.create() }
    }
}

/** The app's chat manager for a workspace without chat. */
object NoChatAppManager : ChatAppManager by noChat() {
    override val isSupport = false
    override fun clearData() {}
}
