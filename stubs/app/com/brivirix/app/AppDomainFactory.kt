// Stand-in for the app's DomainFactory: hands this library the app's repositories and managers.
package com.brivirix.app

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.chat.ChatAppManager
import com.brivirix.hd3.domain.manager.ConnectionStateMonitor
import com.brivirix.hd3.domain.manager.LinkPreviewManager
import com.brivirix.hd3.domain.manager.MentionManager
import com.brivirix.hd3.domain.manager.NFALManager
import com.brivirix.hd3.domain.repository.CalendarRepository
import com.brivirix.service.manager.NFALManagerImpl

class AppDomainFactory(private val app: App) : DomainFactory {
    lateinit var nfal: NFALManagerImpl
    var mentions: MentionManager = object : MentionManager {}
    var linkPreviews: LinkPreviewManager = object : LinkPreviewManager {}
    var calendar: CalendarRepository = object : CalendarRepository {}
    var connectionMonitor: (ConnectionStateMonitor.Callback) -> ConnectionStateMonitor = { callback ->
        object : ConnectionStateMonitor {
            override fun startMonitor() = if (app.network.networkConnected) callback.onAvailable() else callback.onUnavailable()
            override fun closeMonitor() {}
        }
    }

    override fun getNFALManager(): NFALManager = nfal
    override fun getNetworkManager() = app.network
    override fun getSSLPinningManager() = app.sslPinning
    override fun getSMIMEManager() = app.smime
    override fun getAccountRepository() = app.accounts
    override fun getHostAuthRepository() = app.hostAuths
    override fun getChatMemberRepository() = app.chatMembers
    override fun getCalendarRepository() = calendar
    override fun getAppDeviceIdManager() = app.deviceIds
    override fun getEnvManager() = app.environment
    override fun getLicenseManager() = app.license
    override fun getJobWorkerManager() = app.jobs
    override fun getComplianceManager() = app.complianceManager
    override fun getNotificationManager() = app.notifications
    override fun getAppStateManager() = app.states
    override fun getAppConfigManager() = app.appConfigs
    override fun getEmlManager() = app.eml
    override fun getBitmapManager() = app.bitmaps
    override fun getFileManager() = app.files
    override fun getStringManager() = app.strings
    override fun getMentionManager() = mentions
    override fun getLinkPreviewManager() = linkPreviews
    override fun getChatAppManager(): ChatAppManager = nfal.chatApiManager
    override fun getVendor() = app.vendor
    override fun createConnectionStateMonitor(callback: ConnectionStateMonitor.Callback) = connectionMonitor(callback)
}
