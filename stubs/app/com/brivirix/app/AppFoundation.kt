// Stand-in for the app's Koin set-up of the foundation module's service managers: each type and
// qualifier the library asks Koin for gets a plain manager that keeps the service address, output
// language and credential it is handed; the office-mail storage is the in-memory CloudMailStorage.
package com.brivirix.app

import com.brivirix.app.cloud.CloudMailStorage
import com.lansavik.foundation.model.ServiceCredential
import com.lansavik.foundation.model.companylogo.CompanyLogoConfig
import com.lansavik.foundation.service.ai.manager.AiManager
import com.lansavik.foundation.service.companylog.manager.CompanyLogoManager
import com.lansavik.foundation.service.mailbox.manager.OfficeMailApiManager
import com.lansavik.foundation.service.mailstorage.manager.MailStorageManager
import com.lansavik.foundation.service.migration.manager.EmailMigrationManager
import com.lansavik.foundation.service.organizationchart.manager.OrganizationChartManager
import com.lansavik.foundation.service.pubcontact.manager.CustomerContactManager
import com.lansavik.foundation.service.schedulesend.manager.ScheduledEmailManager
import com.lansavik.foundation.service.usersettings.manager.UserSettingsManager
import com.lansavik.foundation.service.vault.manager.OfficeVaultManager
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** A foundation service manager: where its service is, and what it signs its calls with. */
class FoundationManager(val url: String, val credential: ServiceCredential?, val language: String? = null, val logo: CompanyLogoConfig? = null) :
    CompanyLogoManager, EmailMigrationManager, OfficeMailApiManager, OfficeVaultManager, AiManager, ScheduledEmailManager,
    UserSettingsManager, OrganizationChartManager, CustomerContactManager

private inline fun <reified T : Any> Module.service(name: String) =
    factory<T>(named(name)) { (url: String, credential: ServiceCredential) -> FoundationManager(url, credential) as T }

private inline fun <reified T : Any> Module.aiService(name: String) =
    factory<T>(named(name)) { (url: String, language: String, credential: ServiceCredential) -> FoundationManager(url, credential, language) as T }

/** Starts Koin afresh for an app run; the office-mail storage is one per run. */
fun startFoundation() {
    stopKoin()
    startKoin {
        modules(module {
            factory<CompanyLogoManager> { (url: String, config: CompanyLogoConfig) -> FoundationManager(url, null, logo = config) }
            service<EmailMigrationManager>("email-migration")
            service<OfficeMailApiManager>("officemail-api")
            aiService<OfficeVaultManager>("ai-office-vault")
            aiService<AiManager>("ai-intelligence")
            service<ScheduledEmailManager>("schedule-send")
            service<UserSettingsManager>("user-settings")
            service<OrganizationChartManager>("organization-chart")
            service<CustomerContactManager>("customer-contacts")
            single<MailStorageManager>(named("officemail-storage")) { (url: String, _: ServiceCredential) -> CloudMailStorage(url) }
        })
    }
}
