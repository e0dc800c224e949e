/*
 * Most methods take the AccountEntity they act for, so one instance can serve several accounts.
 * userInfo, the OTP calls and most service factories take no account. Token lookups come in a
 * nullable form and a non-null form, so a caller either checks for absence or expects a token.
 * Some results are shared types that other managers here accept, which lets a result be handed on
 * without conversion.
 */
package com.brivirix.hd3.domain.manager

import com.brivirix.hd3.domain.browse.BaseBrowseRepository
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.HostAuthEntity
import com.brivirix.hd3.domain.model.UpdateDevice
import com.brivirix.hd3.domain.model.UpdateDeviceResult
import com.brivirix.hd3.domain.model.WebPathType
import com.brivirix.hd3.domain.model.contact.CustomerContactNavigationId
import com.brivirix.hd3.domain.model.focused.InboxClassify
import com.brivirix.hd3.domain.model.nfal.NFALAutoDetectedServer
import com.brivirix.hd3.domain.model.nfal.NFALOTPExpiresIn
import com.brivirix.hd3.domain.model.nfal.NFALRequestVerifier
import com.brivirix.hd3.domain.model.nfal.NFALToken
import com.brivirix.hd3.domain.model.nfal.NFALTokenResult
import com.brivirix.hd3.domain.model.nfal.NFALUser
import com.brivirix.hd3.domain.model.nfal.NFALWorkspaceProvision
import com.brivirix.hd3.domain.model.payment.CheckPaymentResult
import com.brivirix.hd3.domain.model.payment.GooglePurchases
import com.brivirix.hd3.domain.model.payment.SubscribeInfo
import com.brivirix.hd3.domain.model.payment.WorkspaceData
import com.brivirix.hd3.domain.model.thirdparty.ThirdPartyApp
import com.brivirix.hd3.domain.model.thirdparty.ThirdPartyToken
import com.brivirix.hd3.domain.oauth.AuthenticationResult
import com.brivirix.hd3.domain.oauth.IOAuthRefreshTokenRequester
import com.brivirix.hd3.domain.oauth.NFALType
import com.brivirix.hd3.domain.oauth.TokenData
import com.brivirix.hd3.domain.oauth.schema.NFALPackedString
import com.brivirix.hd3.domain.oauth.updater.ITokenUpdater
import com.brivirix.hd3.domain.repository.WorkspaceRepository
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

/**
 * The app's NFAL platform: registering mail accounts, the workspace and its user, devices,
 * payment, provider tokens, and the services that share the workspace credential.
 */
interface NFALManager {
    /**
     * Exposed here so that callers holding only this interface can reach the workspace store and
     * the device checker.
     */
    val workspaceRepository: WorkspaceRepository
    val deviceActivateManager: DeviceActivateManager
    val defaultNfalUrl: String
    val isActive: Boolean

    fun findBrowser(navigationId: CustomerContactNavigationId): BaseBrowseRepository
    fun getEndpointStr(): String
    fun graphQLEndpoint(): String
    fun isConnectDev(): Boolean

    /**
     * registerNFAL declares a non-null token result. registerNFALIfNeed below may return null, and
     * it takes the host auth and a nullable EWS URL instead of a full account.
     */
    fun registerNFAL(account: AccountEntity): NFALTokenResult
    fun registerNFALIfNeed(accountId: Long, ewsUrl: String?, hostAuth: HostAuthEntity): NFALTokenResult?
    fun findNFALTokenOrNull(accountEntity: AccountEntity): NFALToken?
    fun findNFALToken(account: AccountEntity): NFALToken

    fun updateAccountDevice(account: AccountEntity, active: Boolean, folderList: List<String>?): Boolean
    /**
     * Unlike registerNFALIfNeed, this call requires the EWS URL, and certificate trust comes in as
     * a parameter rather than from HostAuthEntity flags.
     */
    fun updateAccount(account: AccountEntity, ewsUrl: String, useTrustAll: Boolean)
    fun unregister(account: AccountEntity)
    /**
     * Returns an UpdateDeviceResult, the same type DeviceActivateManager.updateStatus accepts, so
     * the result can be passed straight on.
     */
    fun updateDevice(account: AccountEntity, device: UpdateDevice): UpdateDeviceResult
    fun checkExpired(account: AccountEntity)

    /**
     * The OTP steps run in order. sendOTP starts the exchange, and verifyOTP turns the email and
     * code into the NFALRequestVerifier that changeWorkspace requires, so changeWorkspace needs
     * verifyOTP's result first.
     */
    fun sendOTP(email: String): NFALOTPExpiresIn
    fun verifyOTP(email: String, otp: String): NFALRequestVerifier
    fun changeWorkspace(email: String, workspaceId: Int, verifier: NFALRequestVerifier): Boolean
    fun getWorkspaceList(email: String): WorkspaceData

    fun userInfo(initSync: Boolean): NFALUser?
    fun updateUserInfo(displayName: String?, avatarData: ByteArray?): Boolean
    /**
     * Returns its three values by position, and only the second may be null; the type carries no
     * names for the parts, so callers must keep the order.
     */
    fun workspaceInfo(account: AccountEntity, workspaceId: Int): Triple<String, String?, String>
    fun provisioning(account: AccountEntity): NFALWorkspaceProvision
    fun onUpdateWorkspaceProvision(provision: NFALWorkspaceProvision?)

    /**
     * The sender set holds no duplicates, and the result comes back as a mutable map keyed by
     * string.
     */
    fun inboxClassify(account: AccountEntity, sender: Set<String>): MutableMap<String, InboxClassify>
    fun changeInboxClassify(account: AccountEntity, change: InboxClassify): Boolean
    fun validAccountForClassify(account: AccountEntity): Boolean

    fun thirdPartyToken(account: AccountEntity, appType: ThirdPartyApp): ThirdPartyToken
    fun checkPayment(account: AccountEntity): CheckPaymentResult?
    fun updatePurchasesInfo(purchases: GooglePurchases): SubscribeInfo

    /**
     * Only getMobileLogin and cloudLanding suspend; every other call here is a plain function, so
     * callers choose the thread for those.
     */
    suspend fun getMobileLogin(type: WebPathType): String?
    fun darkWebLogin(account: AccountEntity): String?
    suspend fun cloudLanding(serverName: String, redirectType: String?): String?
    fun getLandingUrl(type: NFALType, email: String?, redirectType: String?, schema: String?): String?
    fun autoDetect(email: String): NFALAutoDetectedServer?

    fun updateOboToken(account: AccountEntity): Boolean
    fun getGraphToken(nfalValueStr: String, nfalToken: NFALToken): AuthenticationResult
    fun createRefreshTokenAuthenticator(): IOAuthRefreshTokenRequester
    fun createTokenUpdater(
        authObj: NFALPackedString,
        emailAddress: String?,
        hostAuthId: Long,
        accountId: Long,
        tokenType: TokenData?,
        force: Boolean
    ): ITokenUpdater

    /**
     * These factory calls return the imported manager types. Apart from the logo config here, the
     * only argument any of them takes is the nullable account of createOfficeMailApiManager.
     */
    fun createCompanyLogoManager(config: CompanyLogoConfig): CompanyLogoManager
    fun createEmailMigrationManager(): EmailMigrationManager
    fun createOfficeMailApiManager(account: AccountEntity?): OfficeMailApiManager
    fun createVaultManager(): OfficeVaultManager
    fun createAiManager(): AiManager
    fun createScheduleSendManager(): ScheduledEmailManager
    fun createUserSettingsManager(): UserSettingsManager
    fun createOrganizationChartManager(): OrganizationChartManager
    fun createCustomerContactManager(): CustomerContactManager
    fun createMailStorageManager(): MailStorageManager
}
