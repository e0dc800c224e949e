/*
 * Checks how the NFAL manager builds foundation service managers and customer-contact browsers.
 * Each manager's URL is the server URL plus a fixed path. All of them share a credential built
 * from the workspace token, whose refresh renews the token on the server and stores it on the
 * account's host auth. Vendor flags, app config, the store type or a missing credential lead
 * instead to no-op singletons or an error. findBrowser hands out one repository per
 * customer-contact list, and clearCustomerContacts empties them.
 */
package nfal

import com.brivirix.app.FoundationManager
import com.brivirix.app.cloud.CloudMailStorage
import com.brivirix.hd3.domain.browse.Browser
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.AppConfigStoreType
import com.brivirix.hd3.domain.model.contact.CustomerContactNavigationId
import com.brivirix.hd3.domain.repository.CustomerContactRepository
import com.lansavik.foundation.model.companylogo.CompanyLogoConfig
import com.lansavik.foundation.service.ai.manager.NoAiManagerImpl
import com.lansavik.foundation.service.mailbox.manager.NoOfficeMailApiManagerImpl
import com.lansavik.foundation.service.mailstorage.manager.NoMailStorageManagerImpl
import com.lansavik.foundation.service.migration.manager.NoEmailMigrationManagerImpl
import com.lansavik.foundation.service.pubcontact.manager.NoCustomerContactManagerImpl
import com.lansavik.foundation.service.usersettings.manager.NoUserSettingsManagerImpl
import com.lansavik.foundation.service.vault.manager.NoOfficeVaultManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceManagersTest : NfalTestBase() {

    /**
     * N15: each foundation manager gets its service address from the vendor and the workspace
     * credential, whose refresh renews the platform token on the server.
     */
    @Test
    fun `N15 service managers get the vendor address and a credential that refreshes`() {
        // The office-mail config set before registration, the compliance flag and the vendor flag
        // below are the setup under which a real office-mail manager comes back; the next test
        // lacks them and gets the no-op one.
        server.state.createWorkspace("Corp", "kim@corp.example").config["enable_officemail"] = true
        val account = registered().apply { isCompliance = true }
        app.vendor.supportOfficeMailApiServer = true
        app.appConfigs.emailMigration = true
        val m = app.nfalManager
        val url = server.url

        // Each pair holds a manager and its expected URL. The office-mail URL carries a host
        // segment after officemail/, the vault uses the bare server URL with a trailing slash, and
        // the org chart uses the URL with none.
        val managers = listOf(
            m.createEmailMigrationManager() to "$url/migration/",
            m.createOfficeMailApiManager(account) to "$url/officemail/imap.corp.example/",
            m.createVaultManager() to "$url/",
            m.createAiManager() to "$url/ai/",
            m.createScheduleSendManager() to "$url/schedule/",
            m.createUserSettingsManager() to "$url/settings/",
            m.createOrganizationChartManager() to url,
            m.createCustomerContactManager() to "$url/contacts/",
        ).map { (manager, expected) -> (manager as FoundationManager).also { assertEquals(expected, it.url) } }
        // These two are checked apart: the logo manager needs a config, and storage exposes its
        // address as endpointUrl on CloudMailStorage.
        assertEquals("$url/logo/", (m.createCompanyLogoManager(CompanyLogoConfig("corp.example", "xhdpi")) as FoundationManager).url)
        assertEquals("$url/storage/", (m.createMailStorageManager() as CloudMailStorage).endpointUrl)
        // The vault manager, third in the list, reports English as its language.
        assertEquals("English", managers[2].language)

        val token = app.workspace.nfalToken!!
        // Every manager's credential carries the same workspace token, workspace id, e-mail and
        // app device id, so refreshing the first one is enough to test refresh.
        val credential = managers.map { it.credential!! }.onEach {
            assertEquals(token.pAccessToken, it.accessToken)
            assertEquals(token.workspaceId!!.toLong(), it.workspaceId)
            assertEquals("kim@corp.example", it.email)
            assertEquals(app.deviceIds.appDeviceId, it.deviceId)
        }.first()
        // The refresh returns a new platform token for which the server holds a session, and it is
        // stored on the account's receive host auth.
        val renewed = credential.refresh()
        assertNotEquals(token.pAccessToken, renewed)
        assertEquals("kim@corp.example", server.state.session(renewed)!!.email)
        assertEquals(renewed, account.hostAuthRecv!!.nfalToken!!.pAccessToken)
    }

    /** N15 rules: the vendor, the app config or a missing workspace credential give the no-op managers. */
    @Test
    fun `N15 no-op managers when the vendor, app config or credential says so`() {
        // With no account registered, user settings and vault already give their no-op singletons.
        val m = app.nfalManager
        assertSame(NoUserSettingsManagerImpl, m.createUserSettingsManager())
        assertSame(NoOfficeVaultManager, m.createVaultManager())
        app.vendor.supportOfficeMailApiServer = true
        app.appConfigs.emailMigration = true
        // With migration allowed by both vendor and config but no workspace credential, the
        // manager cannot be built and ErrorNoAccount is thrown instead of a no-op.
        try {
            m.createEmailMigrationManager()
            fail()
        } catch (e: NFALException) {
            assertEquals(NFALErrorCode.ErrorNoAccount, e.errorCode)
        }

        val account = registered()
        // Registered without the first test's office-mail config and compliance flag, these two
        // still give no-op singletons.
        assertSame(NoMailStorageManagerImpl, m.createMailStorageManager())
        assertSame(NoOfficeMailApiManagerImpl, m.createOfficeMailApiManager(account))
        // Each change below turns one manager into its no-op singleton: AI support off at the
        // vendor, migration off in config, and the MarketProfile store type for customer contacts.
        app.vendor.supportAiIntelligence = false
        assertSame(NoAiManagerImpl, m.createAiManager())
        app.appConfigs.emailMigration = false
        assertSame(NoEmailMigrationManagerImpl, m.createEmailMigrationManager())
        app.appConfigs.storeType = AppConfigStoreType.MarketProfile
        assertSame(NoCustomerContactManagerImpl, m.createCustomerContactManager())
    }

    /** N16: one repository per customer-contact list, found by navigation id and by mailbox type. */
    @Test
    fun `N16 findBrowser and clearCustomerContacts`() = runBlocking {
        val m = app.nfalManager
        // Each navigation id maps to a mailbox type and to the Browser kind its repository must
        // carry; both lookups must lead to the same repository instance.
        val lists = mapOf(
            CustomerContactNavigationId.Customers to (82 to Browser.Kind.CustomerContacts),
            CustomerContactNavigationId.Search to (83 to Browser.Kind.SearchCustomerContacts),
            CustomerContactNavigationId.MyFavorites to (84 to Browser.Kind.CustomerFavoriteContacts),
            CustomerContactNavigationId.Trash to (85 to Browser.Kind.TrashCustomerContacts),
            CustomerContactNavigationId.Category to (86 to Browser.Kind.CustomerLabelContacts),
        )
        lists.forEach { (id, typeAndKind) ->
            val repository = m.findBrowser(id) as CustomerContactRepository
            assertSame(repository, m.findBrowser(typeAndKind.first))
            assertEquals(typeAndKind.second, repository.browser.kind)
            assertSame(m, repository.browser.nfalManager)
            // An item goes into every list so that clearing can be seen afterwards.
            repository.items.add("contact")
        }
        // Type 34 is not a customer-contact list; it leads to the chat API manager's comments
        // repository.
        assertSame(m.chatApiManager.browseCommentsRepository, m.findBrowser(34))

        // findBrowser keeps returning the same instances, so the lists checked below are the ones
        // filled above.
        m.clearCustomerContacts()

        listOf(CustomerContactNavigationId.Customers, CustomerContactNavigationId.MyFavorites, CustomerContactNavigationId.Category)
            .forEach { assertTrue((m.findBrowser(it) as CustomerContactRepository).items.isEmpty()) }
    }
}
