/*
 * The app supplies the implementation of this interface. Through it, the library's services obtain
 * repositories, managers, configuration and the vendor without constructing any of them. Every
 * member except the last is a getter that takes no argument and hands back one collaborator. A
 * service that holds the factory can therefore reach any other part, for example networking
 * through getNetworkManager or chat through getChatAppManager.
 */
package com.brivirix.hd3.domain;

import com.brivirix.hd3.domain.chat.ChatAppManager;
import com.brivirix.hd3.domain.manager.AppDeviceIdManager;
import com.brivirix.hd3.domain.manager.AppStateManager;
import com.brivirix.hd3.domain.manager.BitmapManager;
import com.brivirix.hd3.domain.manager.ComplianceManager;
import com.brivirix.hd3.domain.manager.ConnectionStateMonitor;
import com.brivirix.hd3.domain.manager.EmlManager;
import com.brivirix.hd3.domain.manager.EnvironmentManager;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.manager.JobWorkerManager;
import com.brivirix.hd3.domain.manager.LicenseManager;
import com.brivirix.hd3.domain.manager.LinkPreviewManager;
import com.brivirix.hd3.domain.manager.MentionManager;
import com.brivirix.hd3.domain.manager.NFALManager;
import com.brivirix.hd3.domain.manager.NetworkManager;
import com.brivirix.hd3.domain.manager.NotificationManager;
import com.brivirix.hd3.domain.manager.SMIMEManager;
import com.brivirix.hd3.domain.manager.SSLPinningManager;
import com.brivirix.hd3.domain.manager.StringManager;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.domain.repository.ChatMemberRepository;
import com.brivirix.hd3.domain.repository.HostAuthRepository;
import com.brivirix.hd3.domain.restriction.AppConfigManager;
import com.brivirix.nfm.NFMVendor;

/**
 * The app's registry of repositories and managers, handed to every service of this library.
 */
public interface DomainFactory {
    NFALManager getNFALManager();

    NetworkManager getNetworkManager();

    SSLPinningManager getSSLPinningManager();

    SMIMEManager getSMIMEManager();

    AccountRepository getAccountRepository();

    HostAuthRepository getHostAuthRepository();

    ChatMemberRepository getChatMemberRepository();

    CalendarRepository getCalendarRepository();

    AppDeviceIdManager getAppDeviceIdManager();

    EnvironmentManager getEnvManager();

    LicenseManager getLicenseManager();

    JobWorkerManager getJobWorkerManager();

    ComplianceManager getComplianceManager();

    NotificationManager getNotificationManager();

    AppStateManager getAppStateManager();

    AppConfigManager getAppConfigManager();

    EmlManager getEmlManager();

    BitmapManager getBitmapManager();

    FileManager getFileManager();

    StringManager getStringManager();

    MentionManager getMentionManager();

    LinkPreviewManager getLinkPreviewManager();

    /**
     * Returns the ChatAppManager declared in this library's chat package, the entry point for
     * rooms, messages and the realtime connection.
     */
    ChatAppManager getChatAppManager();

    NFMVendor getVendor();

    /**
     * The only member that takes an argument: the callback that the returned monitor reports
     * connection changes to. Each call passes its own callback.
     */
    ConnectionStateMonitor createConnectionStateMonitor(ConnectionStateMonitor.Callback callback);
}
