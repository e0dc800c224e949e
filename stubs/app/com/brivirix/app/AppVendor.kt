// Stand-in for the app's build flavour (NFMVendor): every server it names is a stand-in on
// 127.0.0.1, and each feature flag is a setting a test may change.
package com.brivirix.app

import com.brivirix.hd3.domain.repository.PreferenceRepository
import com.brivirix.nfm.NFMVendor

class AppVendor(var nfalUrl: String) : NFMVendor {
    var supportNFALUser = true
    var supportOfficeMailApiServer = false
    var supportOfficeMailServer = false
    var supportAiIntelligence = true
    var supportScheduleSend = true
    var organizationChart = true
    var customerContact = true
    var loginVerify = false
    var kolon = false
    var kolonUrl = ""
    var attachmentViewUrl = ""

    override fun nfalUrl(preferenceRepository: PreferenceRepository): String = nfalUrl
    override fun isConnectDev(nfalUrl: String): Boolean = nfalUrl.contains("127.0.0.1") || nfalUrl.contains("localhost")
    override fun isSupportNFALUser(): Boolean = supportNFALUser
    override fun isSupportOfficeMailApiServer(): Boolean = supportOfficeMailApiServer
    override fun isSupportOfficeMailServer(): Boolean = supportOfficeMailServer
    override fun isSupportAiIntelligence(): Boolean = supportAiIntelligence
    override fun isSupportScheduleSend(): Boolean = supportScheduleSend
    override fun getSupportOrganizationChart(): Boolean = organizationChart
    override fun getSupportCustomerContact(): Boolean = customerContact
    override fun getShouldLoginVerify(): Boolean = loginVerify
    override fun isSupportKolon(): Boolean = kolon
    override fun companyLogServiceUrl(nfalUrl: String): String = "$nfalUrl/logo/"
    override fun emailMigrationUrl(nfalUrl: String): String = "$nfalUrl/migration/"
    override fun officeVaultUrl(nfalUrl: String): String = "$nfalUrl/"
    override fun aiServiceUrl(nfalUrl: String): String = "$nfalUrl/ai/"
    override fun scheduleSendUrl(nfalUrl: String): String = "$nfalUrl/schedule/"
    override fun userSettingsUrl(nfalUrl: String): String = "$nfalUrl/settings/"
    override fun contactServiceUrl(nfalUrl: String): String = "$nfalUrl/contacts/"
    override fun officeMailStorageUrl(nfalUrl: String): String = "$nfalUrl/storage/"
    override fun officeMailServerApiUrl(address: String, customUrl: String?, isTestBed: Boolean): String? =
        customUrl ?: "$nfalUrl/officemail/$address/"
    override fun environmentDevQuery(nfalUrl: String): String? = if (isConnectDev(nfalUrl)) "dev" else null
    override fun environmentAppQuery(): String? = "rework"
    override fun kolonApiUrl(): String = kolonUrl
    override fun attachmentViewServiceUrl(): String = attachmentViewUrl
}
