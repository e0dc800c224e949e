/*
 * Acts as the app's gateway to the NFAL backend. Each public method builds a short-lived service
 * or interactor aimed at getEndpointStr() or defaultNfalUrl, runs it for the given or default
 * account, and turns failures into NFALException codes: IOException usually becomes
 * ErrorNetworkIssue, and other exceptions get a code specific to the method. Results are written
 * back into shared repositories (workspace name, role, photos, provision, display name, account
 * extra data), and later calls and the UI read them from there. The create...Manager factories
 * check vendor or app-config flags first. They then build a ServiceCredential from the workspace
 * account's stored NFAL token and resolve the concrete manager from Koin, returning a no-op object
 * when the account, workspace id or primary email is missing. The customer-contact browse
 * repositories are created lazily once, while chatApiManager is mutable and is replaced when the
 * workspace provision toggles chat.
 */
package com.brivirix.service.manager

import android.content.Context
import android.net.Uri
import android.util.Base64

import com.brivirix.hd3.LogTimberTree
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.browse.BaseBrowseRepository
import com.brivirix.hd3.domain.browse.Browser
import com.brivirix.hd3.domain.chat.ChatAppManager
import com.brivirix.hd3.domain.chat.IChatAppFactory
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.HostAuthEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.exception.PaymentErrorType
import com.brivirix.hd3.domain.exception.PaymentException
import com.brivirix.hd3.domain.manager.BitmapManager
import com.brivirix.hd3.domain.manager.EnvironmentManager
import com.brivirix.hd3.domain.manager.NFALManager
import com.brivirix.hd3.domain.manager.PhotoManager
import com.brivirix.hd3.domain.model.AccountExtraData
import com.brivirix.hd3.domain.model.AppConfigStoreType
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
import com.brivirix.hd3.domain.model.workspace.WorkspaceRole
import com.brivirix.hd3.domain.oauth.AuthenticationResult
import com.brivirix.hd3.domain.oauth.IOAuthRefreshTokenRequester
import com.brivirix.hd3.domain.oauth.NFALType
import com.brivirix.hd3.domain.oauth.TokenData
import com.brivirix.hd3.domain.oauth.schema.NFALPackedString
import com.brivirix.hd3.domain.oauth.updater.ITokenUpdater
import com.brivirix.hd3.domain.platform.cypher.file.IFile
import com.brivirix.hd3.domain.platform.cypher.file.MemoryInputFile
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.repository.ChatMemberRepository
import com.brivirix.hd3.domain.repository.ComplianceRepository
import com.brivirix.hd3.domain.repository.CustomerContactRepository
import com.brivirix.hd3.domain.repository.PreferenceRepository
import com.brivirix.hd3.domain.repository.WorkspaceRepository
import com.brivirix.nfm.NFMVendor
import com.brivirix.service.api.NFALAutoDetectService
import com.brivirix.service.api.NFALDarkWebLoginService
import com.brivirix.service.api.NFALLandingService
import com.brivirix.service.api.NFALMobileLoginService
import com.brivirix.service.api.NFALOAuthRefreshAuthenticator
import com.brivirix.service.api.NFALOBOTokenUpdateService
import com.brivirix.service.api.NFALRefreshTokenUpdater
import com.brivirix.service.api.NFALRegisterService
import com.brivirix.service.api.NFALSubscribeService
import com.brivirix.service.api.NFALTokenUpdater
import com.brivirix.service.api.NFALUploadPhotoService
import com.brivirix.service.api.NFALWorkspaceListService
import com.brivirix.service.api.NFALZoomLandingService
import com.brivirix.service.api.graph.NFALCheckPaymentService
import com.brivirix.service.api.graph.NFALGetGraphTokenService
import com.brivirix.service.api.graph.NFALGetOfficeNoteToken
import com.brivirix.service.api.graph.NFALGetUserInfoService
import com.brivirix.service.api.graph.NFALGetWorkspaceInfo
import com.brivirix.service.api.graph.NFALUnregisterAccountService
import com.brivirix.service.api.graph.NFALUpdateAccountDeviceService
import com.brivirix.service.api.graph.NFALUpdateAccountService
import com.brivirix.service.api.graph.NFALUpdateDeviceService
import com.brivirix.service.api.graph.NFALUpdateUserDisplayNameService
import com.brivirix.service.api.inbox.NFALCheckInboxClassifyService
import com.brivirix.service.api.inbox.NFALInboxClassifyService
import com.brivirix.service.api.inbox.NFALUpdateInboxClassifyService
import com.brivirix.service.api.workspace.NFALChangeWorkspaceService
import com.brivirix.service.api.workspace.NFALProvisioningWorkspaceService
import com.brivirix.service.api.workspace.NFALSendOTPService
import com.brivirix.service.api.workspace.NFALVerifyOTPService
import com.lansavik.foundation.model.ServiceCredential
import com.lansavik.foundation.model.companylogo.CompanyLogoConfig
import com.lansavik.foundation.service.ai.manager.AiManager
import com.lansavik.foundation.service.ai.manager.NoAiManagerImpl
import com.lansavik.foundation.service.companylog.manager.CompanyLogoManager
import com.lansavik.foundation.service.mailbox.manager.NoOfficeMailApiManagerImpl
import com.lansavik.foundation.service.mailbox.manager.OfficeMailApiManager
import com.lansavik.foundation.service.mailstorage.manager.MailStorageManager
import com.lansavik.foundation.service.mailstorage.manager.NoMailStorageManagerImpl
import com.lansavik.foundation.service.migration.manager.EmailMigrationManager
import com.lansavik.foundation.service.migration.manager.NoEmailMigrationManagerImpl
import com.lansavik.foundation.service.organizationchart.manager.NoneOrganizationChartManagerImpl
import com.lansavik.foundation.service.organizationchart.manager.OrganizationChartManager
import com.lansavik.foundation.service.pubcontact.manager.CustomerContactManager
import com.lansavik.foundation.service.pubcontact.manager.NoCustomerContactManagerImpl
import com.lansavik.foundation.service.schedulesend.manager.NoScheduledEmailManagerImpl
import com.lansavik.foundation.service.schedulesend.manager.ScheduledEmailManager
import com.lansavik.foundation.service.usersettings.manager.NoUserSettingsManagerImpl
import com.lansavik.foundation.service.usersettings.manager.UserSettingsManager
import com.lansavik.foundation.service.vault.manager.NoOfficeVaultManager
import com.lansavik.foundation.service.vault.manager.OfficeVaultManager

import java.io.ByteArrayOutputStream
import java.io.IOException

import org.apache.commons.io.IOUtils
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.mp.KoinPlatform
import timber.log.Timber

/**
 * Implements NFALManager over the injected repositories and factories. workspaceRepository is
 * public because it belongs to the NFALManager contract, and createServiceCredential reads it
 * through domainFactory.getNFALManager() instead of the private field.
 */
class NFALManagerImpl(
    private val context: Context,
    private val vendor: NFMVendor,
    private val environmentManager: EnvironmentManager,
    private val accountRepository: AccountRepository,
    private val complianceRepo: ComplianceRepository,
    private val photoManager: PhotoManager,
    private val chatMemberRepository: ChatMemberRepository,
    private val preferenceRepository: PreferenceRepository,
    override val workspaceRepository: WorkspaceRepository,
    private val domainFactory: DomainFactory,
    private val bitmapManager: BitmapManager,
    private val chatAppFactory: IChatAppFactory,
) :
    NFALManager {

    /**
     * Built on first access and reused afterwards, so its dependencies are touched only when
     * device activation is actually needed.
     */
    override val deviceActivateManager by lazy {
        DeviceActivateManagerImpl(context, preferenceRepository, accountRepository, environmentManager, domainFactory)
    }

    /**
     * Computed once, on first access, from the vendor and the preferences, so later preference
     * changes do not reach this instance. It is the fallback for getEndpointStr and the base that
     * most vendor service URLs in the factory methods are derived from.
     */
    override val defaultNfalUrl by lazy {
        vendor.nfalUrl(preferenceRepository)
    }

    /**
     * Declared var because onUpdateWorkspaceProvision replaces it when chat support flips. Any
     * reference captured before the swap still points at the old instance, on which clearData has
     * been called.
     */
    var chatApiManager: ChatAppManager = chatAppFactory.create(vendor)

    /**
     * Each of the five contact repositories is created once on first use and is given this manager
     * so its browser can call back into it. Both findBrowser overloads hand out these same
     * instances, so cached browse state is shared between them.
     */
    val customerContactBrowserRepository by lazy {
        CustomerContactRepository(Browser.createCustomerContacts(this))
    }

    val customerContactFavoriteBrowserRepository by lazy {
        CustomerContactRepository(Browser.createCustomerFavoriteContacts(this))
    }

    val customerContactSearchRepository by lazy {
        CustomerContactRepository(Browser.createSearchCustomerContacts(this))
    }

    val customerContactLabelRepository by lazy {
        CustomerContactRepository(Browser.createCustomerLabelContacts(this))
    }

    val customerContactTrashRepository by lazy {
        CustomerContactRepository(Browser.createTrashCustomerContacts(this))
    }

    override val isActive: Boolean
        get() = true

    /**
     * Re-parsed on every access from getEndpointStr, so it follows compliance changes, unlike
     * defaultNfalUrl, which is fixed after first use.
     */
    val endpointUrl: Uri
        get() {
            val url = getEndpointStr()
            return Uri.parse(url)
        }

    /**
     * An exhaustive when over the navigation enum: adding a new CustomerContactNavigationId will
     * not compile until it is mapped to one of the lazy repositories.
     */
    override fun findBrowser(navigationId: CustomerContactNavigationId): BaseBrowseRepository {
        return when (navigationId) {
            CustomerContactNavigationId.Customers -> customerContactBrowserRepository
            CustomerContactNavigationId.MyFavorites -> customerContactFavoriteBrowserRepository
            CustomerContactNavigationId.Trash -> customerContactTrashRepository
            CustomerContactNavigationId.Category -> customerContactLabelRepository
            CustomerContactNavigationId.Search -> customerContactSearchRepository
        }
    }

    /**
     * Routes numeric mailbox types to either the current chatApiManager's repositories or the
     * contact repositories; for example, 82 yields customerContactBrowserRepository. The chat
     * repositories are read from chatApiManager at call time, so after a provision swap they come
     * from the new manager. Any unlisted number throws through NPDebug.shouldNotBeHere.
     */
    fun findBrowser(mailboxType: Int): BaseBrowseRepository {
        return when (mailboxType) {
            // chat mailbox types
            34 -> chatApiManager.browseCommentsRepository
            33 -> chatApiManager.browseMentionsRepository
            46 -> chatApiManager.chatSearchRepository

            // customer contact mailbox types
            82 -> customerContactBrowserRepository
            84 -> customerContactFavoriteBrowserRepository
            85 -> customerContactTrashRepository
            86 -> customerContactLabelRepository
            83 -> customerContactSearchRepository

            else -> throw NPDebug.shouldNotBeHere()
        }
    }

    /**
     * Clears the favorite, main and label repositories in that order; the search and trash
     * repositories are left untouched by this call. It is suspend because each clear() is a
     * suspending call.
     */
    suspend fun clearCustomerContacts() {
        customerContactFavoriteBrowserRepository.clear()
        customerContactBrowserRepository.clear()
        customerContactLabelRepository.clear()
    }

    /**
     * Builds a fresh compliance object on every call. A non-null enterpriseServerAddr wins; when
     * it is null, the lazily fixed defaultNfalUrl is used. Every service that takes
     * getEndpointStr() therefore follows the current compliance settings.
     */
    override fun getEndpointStr(): String {
        val compliance = complianceRepo.createCompliance()

        return compliance.enterpriseServerAddr ?: defaultNfalUrl
    }

    /**
     * Any failure is logged and rethrown as is, so callers see the raw exception type here rather
     * than a wrapped NFALException.
     */
    override fun updateAccountDevice(account: AccountEntity, active: Boolean, folderList: List<String>?): Boolean {
        val interactor = NFALUpdateAccountDeviceService(account, domainFactory)

        return try {
            interactor(NFALUpdateAccountDeviceService.Param(active, folderList))
        } catch (e: Exception) {
            Timber.wtf(e)
            throw e
        }
    }

    /**
     * Requires a default account and throws ErrorNoAccount otherwise. NFALExceptions are logged to
     * the account logger and passed through. IOException becomes ErrorNetworkIssue with the
     * message "ErrorRegister", and anything else becomes ErrorOTP, with the original kept as the
     * cause.
     */
    override fun sendOTP(email: String): NFALOTPExpiresIn {
        val account =
            this.accountRepository.getDefaultAccount() ?: throw NFALException(NFALErrorCode.ErrorNoAccount)
        val logger = LogTimberTree("NFAL-sendOTP", account.id).logger
        logger.i(account.emailAddress + " : started (email:" + email + ") ")
        val service = NFALSendOTPService(context, getEndpointStr(), domainFactory)

        try {
            val result = service.execute(account, email)
            logger.i(account.emailAddress + " : has finished (success)")
            // A null result becomes an ErrorOTP NFALException thrown inside the try, so the
            // following NFALException catch logs it as a failure and rethrows it unchanged. Note
            // that the success line has already been logged by then.
            return result ?: throw NFALException(NFALErrorCode.ErrorOTP, "sendOTP result should not be null")
        } catch (e: NFALException) {
            logger.i(account.emailAddress + " : has finished (failed : " + e.message + ")")
            throw e
        } catch (e: IOException) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, "ErrorRegister", e)
        } catch (e: Exception) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorOTP, null, e)
        }
    }

    /**
     * Follows the same default-account requirement and error mapping as sendOTP. The returned
     * verifier is what changeWorkspace expects as proof that the OTP passed.
     */
    override fun verifyOTP(email: String, otp: String): NFALRequestVerifier {
        val account =
            this.accountRepository.getDefaultAccount() ?: throw NFALException(NFALErrorCode.ErrorNoAccount)
        val logger = LogTimberTree("NFAL-verifyOTP", account.id).logger
        logger.i(account.emailAddress + " : started (email:" + email + ") ")
        val service = NFALVerifyOTPService(context, getEndpointStr(), domainFactory)

        try {
            val result = service.execute(account, NFALVerifyOTPService.Param(email, otp))
            logger.i(account.emailAddress + " : has finished (success)")
            return result ?: throw NFALException(NFALErrorCode.ErrorOTP, "result should not be null")
        } catch (e: NFALException) {
            logger.i(account.emailAddress + " : has finished (failed : " + e.message + ")")
            throw e
        } catch (e: IOException) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, "ErrorRegister", e)
        } catch (e: Exception) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorOTP, null, e)
        }
    }

    /**
     * Switches the default account to another workspace, using the verifier obtained from
     * verifyOTP. Error mapping matches sendOTP, including ErrorOTP for unexpected exceptions.
     */
    override fun changeWorkspace(
        email: String,
        workspaceId: Int,
        verifier: NFALRequestVerifier
    ): Boolean {
        val account =
            this.accountRepository.getDefaultAccount() ?: throw NFALException(NFALErrorCode.ErrorNoAccount)
        val logger = LogTimberTree("NFAL-changeWorkspace", account.id).logger
        logger.i(account.emailAddress + " : started (email:" + email + ") ")
        val service = NFALChangeWorkspaceService(context, getEndpointStr(), domainFactory)


        try {
            val result = service.execute(
                account,
                NFALChangeWorkspaceService.Param(email, workspaceId, verifier)
            )
            logger.i(account.emailAddress + " : has finished (success)")

            // After a successful switch, the old workspace photo is dropped and workspace info is
            // fetched again, so the repository holds the new workspace's name, role and photo.
            // Failures here are only logged and never change the returned result.
            try {
                this.workspaceRepository.clearWorkspacePhoto()
                this.workspaceInfo(account, workspaceId)
            } catch (e: Exception) {
                Timber.wtf(e)
            }
            return result
        } catch (e: NFALException) {
            logger.i(account.emailAddress + " : has finished (failed : " + e.message + ")")
            throw e
        } catch (e: IOException) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, "ErrorRegister", e)
        } catch (e: Exception) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorOTP, null, e)
        }
    }

    /**
     * NFALExceptions are logged and rethrown unchanged. Every other exception is wrapped as
     * ErrorUpdateAccount, with the original kept as the cause.
     */
    override fun updateAccount(account: AccountEntity, ewsUrl: String, useTrustAll: Boolean) {
        val interactor = NFALUpdateAccountService(account, domainFactory)

        try {
            interactor(NFALUpdateAccountService.Param(ewsUrl, useTrustAll))
        } catch (e: NFALException) {
            Timber.wtf(e)
            throw e
        } catch (e: Exception) {
            Timber.wtf(e)
            e.printStackTrace()
            throw NFALException(NFALErrorCode.ErrorUpdateAccount, cause = e)
        }
    }

    /**
     * Every failure is logged and swallowed, so this returns normally whether or not the server
     * accepted the unregistration.
     */
    override fun unregister(account: AccountEntity) {
        val interactor = NFALUnregisterAccountService(account, domainFactory)

        try {
            interactor(null)
        } catch (e: Exception) {
            Timber.wtf(e)
            e.printStackTrace()
        }
    }

    /**
     * Fetches user info only to see whether it fails. Only ErrorWorkspaceExpired reaches the
     * caller; other NFALExceptions are dropped without logging, and other exceptions are logged
     * and dropped. The returned info is discarded.
     */
    override fun checkExpired(account: AccountEntity) {
        val interactor = NFALGetUserInfoService(account, domainFactory)

        try {
            interactor(Unit)
        } catch (e: NFALException) {
            if (e.errorCode == NFALErrorCode.ErrorWorkspaceExpired) {
                throw e
            }
        } catch (e: Exception) {
            Timber.wtf(e)
        }
    }

    /**
     * Returns null when the vendor lacks user support, when the primary email is missing or blank,
     * or when the fetch or the repository updates fail.
     */
    override fun userInfo(initSync: Boolean): NFALUser? {
        if (!vendor.isSupportNFALUser) {
            return null
        }

        // A null primary email is treated as an empty string, so both null and blank take the
        // early return.
        val primaryEmail = workspaceRepository.primaryEmail ?: ""
        if (primaryEmail.isBlank()) {
            return null
        }

        // This lookup sits outside the try, so a primary email with no matching account throws
        // ErrorNoAccount to the caller instead of returning null.
        val account =
            this.accountRepository.getAccount(workspaceRepository.primaryEmail) ?: throw NFALException(
                NFALErrorCode.ErrorNoAccount
            )
        val logger = LogTimberTree("NFAL", account.id).logger
        logger.i(account.emailAddress + " : userInfo started")

        val interactor = NFALGetUserInfoService(account, domainFactory)
        try {
            var result = interactor(Unit)
            val displayName = result.displayName ?: ""
            // Stored even when the server sends no name, in which case the repository gets an
            // empty string.
            workspaceRepository.setUserDisplayName(displayName)

            // Initial sync uses the photo data, later syncs use the avatar url
            val photoOrAvatarUrl = if (initSync) {
                result.photo
            } else {
                result.avatarUrl
            }

            // There are three outcomes. A blank source clears the photo. An initial sync where the
            // server reports no avatar but the account already has a photoKey also clears it.
            // Otherwise the photo is downloaded and stored. Example: initSync true, photo "p",
            // hasAvatar() false, photoKey "k" takes the second branch.
            if (photoOrAvatarUrl.isNullOrBlank()) {
                workspaceRepository.clearUserPhoto()
            } else if (initSync && !result.hasAvatar() && !account.photoKey.isNullOrBlank()) {
                workspaceRepository.clearUserPhoto()
            } else {
                try {
                    // The repository returns the stored file, or null when there is nothing to
                    // store. The file's bytes are copied into memory so they can be Base64-encoded
                    // for photoManager.
                    val file = workspaceRepository.updateUserPhoto(photoOrAvatarUrl)

                    if (file != null) {
                        val output = ByteArrayOutputStream()

                        file.newBufferedInputStream().use { input ->
                            IOUtils.copy(input, output)
                        }

                        // A null emailAddress throws here; the inner catch logs it, so the photo
                        // update is skipped but the user is still returned.
                        val emailAddress = account.emailAddress!!

                        val photoKey = photoManager.updateAccountPhoto(
                            emailAddress,
                            Base64.encodeToString(
                                output.toByteArray(),
                                Base64.DEFAULT
                            )
                        )

                        // The returned key is persisted on the account only when it is non-blank,
                        // so a failed or empty upload keeps the previous key.
                        if (!photoKey.isNullOrBlank()) {
                            accountRepository.updatePhotoKey(account, photoKey)
                        }
                    }
                } catch (e: Exception) {
                    // Photo failures are contained here so that the display name and user result
                    // are still returned.
                    Timber.wtf(e)
                }
            }

            // displayName and photoFile are read back from the repository rather than from the
            // response, so they reflect what was actually stored above. The email comes straight
            // from the server result.
            return NFALUser(
                displayName = workspaceRepository.userDisplayName,
                photoFile = workspaceRepository.userPhotoFile,
                email = result.email
            )
        } catch (e: Exception) {
            // Any failure in the fetch or in the display-name write is logged, and the method
            // falls through to return null.
            logger.i(e, account.emailAddress + " : userInfo has finished (failed : " + e.message + ")")
        }

        return null
    }

    /**
     * The server returns a Triple of workspace name, optional photo reference and role string. The
     * name and the parsed WorkspaceRole are always stored. The photo is updated only when present,
     * so an absent photo leaves any existing one in place; changeWorkspace clears it beforehand
     * for that reason.
     */
    override fun workspaceInfo(
        account: AccountEntity,
        workspaceId: Int
    ): Triple<String, String?, String> {
        val logger = LogTimberTree("NFAL", account.id).logger
        logger.i(account.emailAddress + " : getWorkspace started")

        val interactor = NFALGetWorkspaceInfo(account, domainFactory)
        try {
            val result = interactor(workspaceId)

            workspaceRepository.setWorkspaceName(result.first)
            workspaceRepository.setWorkspaceRole(WorkspaceRole.of(result.third))

            result.second?.let {
                workspaceRepository.updateWorkspacePhoto(it)
            }

            return result

        } catch (e: NFALException) {
            // NFALExceptions are rethrown unchanged, and all other exceptions become
            // ErrorNetworkIssue.
            logger.i(e, account.emailAddress + " : getWorkspace has finished (failed : " + e.message + ")")
            throw e
        } catch (e: Exception) {
            logger.i(e, account.emailAddress + " : getWorkspace has finished (failed : " + e.message + ")")
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, cause = e)
        }
    }

    /**
     * Returns false when the vendor lacks user support or when both arguments are null. Otherwise
     * it returns true even if the upload or rename failed, because those failures are only logged.
     * Throws ErrorNoAccount when there is no workspace account.
     */
    override fun updateUserInfo(displayName: String?, avatarData: ByteArray?): Boolean {
        if (!vendor.isSupportNFALUser) return false
        if (displayName == null && avatarData == null) return false

        val account = this.accountRepository.workspaceAccountOrNull
            ?: throw NFALException(NFALErrorCode.ErrorNoAccount)

        if (avatarData != null) {
            try {
                val maxKiloBytes = 500
                // The limit is 500 * 1024 = 512000 bytes. A 600000-byte avatar is resized toward
                // that limit, while a 400000-byte avatar is uploaded unchanged.
                val limitedSize = 1024 * maxKiloBytes

                val resizeAvatarData = if (avatarData.size > limitedSize) {
                    domainFactory.bitmapManager.resizePhotoData(avatarData, limitedSize)
                } else {
                    avatarData
                }

                // Resizing may yield null, in which case nothing is uploaded. The upload's
                // returned string is not used here.
                resizeAvatarData?.let {
                    uploadPhoto(account, "avatar.png", MemoryInputFile(it))
                }
            } catch (e: Exception) {
                Timber.wtf(e)
            }
        }

        // A null or blank name is skipped, so a call with only whitespace as the name still
        // returns true without contacting the server.
        if (!displayName.isNullOrBlank()) {
            try {
                updateUserDisplayName(account, displayName)
            } catch (e: Exception) {
                Timber.wtf(e)
            }
        }

        return true
    }

    /**
     * Makes sure the account has extra data before the request, creating it with the current time
     * and persisting it when absent. The server receives lastClassifyUpdated, or the current time
     * when none has been stored. NFALExceptions are rethrown unchanged, and other failures become
     * ErrorNetworkIssue.
     */
    override fun inboxClassify(
        account: AccountEntity,
        sender: Set<String>
    ): MutableMap<String, InboxClassify> {
        val logger = LogTimberTree("NFAL", account.id).logger
        val service = NFALInboxClassifyService(context, getEndpointStr(), domainFactory)
        val accountExtraData = account.accountExtraData
            ?: AccountExtraData.create(System.currentTimeMillis()).also {
                account.accountExtraData = it
                accountRepository.updateAccountExtraData(account)
            }

        try {
            val result = service.execute(
                account,
                NFALInboxClassifyService.Param(
                    senders = sender,
                    lastUpdated = accountExtraData.lastClassifyUpdated ?: System.currentTimeMillis()
                )
            )

            // result.first is the server's classification timestamp. It is written back only when
            // it differs from the stored one. Example: stored 1000 and returned 1000 means no
            // write; returned 1200 means 1200 is stored and the account is persisted.
            val lastUpdated =  accountExtraData.lastClassifyUpdated

            if (lastUpdated == null || lastUpdated != result.first) {
                accountExtraData.lastClassifyUpdated = result.first
                accountRepository.updateAccountExtraData(account)
            }

            // toMutableMap builds a new map, so callers can edit the result without touching the
            // service's pair.
            return result.second.toMutableMap()
        } catch (e: NFALException) {
            logger.i(e, account.emailAddress + " : inboxClassify has finished (failed : " + e.message + ")")
            throw e
        } catch (e: Exception) {
            logger.i(e, account.emailAddress + " : inboxClassify has finished (failed : " + e.message + ")")
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, cause = e)
        }
    }

    /**
     * Sends the single change as a one-element list. Any failure is logged and reported as false
     * instead of being thrown.
     */
    override fun changeInboxClassify(
        account: AccountEntity,
        change: InboxClassify
    ): Boolean {
        val logger = LogTimberTree("NFAL", account.id).logger
        val service = NFALUpdateInboxClassifyService(context, getEndpointStr(), domainFactory)

        try {
            return service.execute(
                account,
                NFALUpdateInboxClassifyService.Param(changes = listOf(change))
            )
        } catch (e: Exception) {
            logger.i(e, account.emailAddress + " : inboxClassify has finished (failed : " + e.message + ")")
        }

        return false
    }

    /**
     * The provision is stored in workspaceRepository before it is returned, so
     * createMailStorageManager and other readers see it right away.
     */
    override fun provisioning(account: AccountEntity): NFALWorkspaceProvision {
        val logger = LogTimberTree("NFAL", account.id).logger
        val service = NFALProvisioningWorkspaceService(context, getEndpointStr(), domainFactory)

        try {
            val result = service.execute(account, Unit)
            workspaceRepository.updateProvision(result)
            return result
        } catch (e: NFALException) {
            logger.i(e, account.emailAddress + " : provisioning has finished (failed : " + e.message + ")")
            throw e
        } catch (e: Exception) {
            logger.i(e, account.emailAddress + " : provisioning has finished (failed : " + e.message + ")")
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, cause = e)
        }
    }

    /**
     * A null provision counts as chat disabled. The chat manager is rebuilt only when the
     * requested flag differs from the current manager's isSupport. Example: chat enabled while
     * isSupport is false clears the old manager, creates a new one and restarts the chat job;
     * disabling clears and recreates without a restart.
     */
    override fun onUpdateWorkspaceProvision(provision: NFALWorkspaceProvision?) {
        val supportChat = provision?.enableChat ?: false
        val currentChat = chatApiManager.isSupport

        if ((supportChat && !currentChat) || (!supportChat && currentChat)) {
            Timber.i("Recreate chatApiManager [${chatApiManager.isSupport}")

            chatApiManager.clearData()
            chatApiManager = chatAppFactory.create(vendor)

            if (supportChat) {
                domainFactory.jobWorkerManager.restartChat()
            }
        }
    }

    /**
     * Asks the server whether the account can use inbox classification. A null emailAddress raises
     * from the !! inside the try and is reported as ErrorNetworkIssue, like any other non-NFAL
     * failure.
     */
    override fun validAccountForClassify(account: AccountEntity): Boolean {
        val logger = LogTimberTree("NFAL", account.id).logger
        logger.i(account.emailAddress + " : check inboxClassify start")

        val service = NFALCheckInboxClassifyService(context, getEndpointStr(), domainFactory)

        try {
            return service.execute(
                account,
                NFALCheckInboxClassifyService.Param(accountEmail = account.emailAddress!!)
            )
        } catch (e: NFALException) {
            logger.i(e, account.emailAddress + " : inboxClassify has finished (failed : " + e.message + ")")
            throw e
        } catch (e: Exception) {
            logger.i(e, account.emailAddress + " : inboxClassify has finished (failed : " + e.message + ")")
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, cause = e)
        }
    }

    /**
     * The token string from NFALGetOfficeNoteToken is wrapped as its UTF-8 bytes. NFALExceptions
     * pass through, and other failures become ErrorNetworkIssue.
     */
    override fun thirdPartyToken(account: AccountEntity, appType: ThirdPartyApp): ThirdPartyToken {
        val logger = LogTimberTree("NFAL", account.id).logger
        logger.i(account.emailAddress + " : thirdPartyToken started")

        val interactor = NFALGetOfficeNoteToken(account, domainFactory)
        try {
            val result = interactor(Unit)
            val data = result.toByteArray(Charsets.UTF_8)
            return ThirdPartyToken(data)

        } catch (e: NFALException) {
            logger.i(e, account.emailAddress + " : thirdPartyToken has finished (failed : " + e.message + ")")
            throw e
        } catch (e: Exception) {
            logger.i(e, account.emailAddress + " : thirdPartyToken has finished (failed : " + e.message + ")")
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, cause = e)
        }
    }

    /**
     * After the server accepts the new name, it is pushed into chatMemberRepository so chat shows
     * it too. That step is skipped when the account has no email address or the server returns
     * false.
     */
    private fun updateUserDisplayName(account: AccountEntity, displayName: String): Boolean {
        val logger = LogTimberTree("NFAL", account.id).logger
        logger.i(account.emailAddress + " : updateUserDisplayName started")

        val interactor = NFALUpdateUserDisplayNameService(account, domainFactory)
        try {
            val result = interactor(displayName)
            if (result) {
                account.emailAddress?.let {
                    this.chatMemberRepository.changeDisplayName(it, displayName)
                }
            }
            return result
        } catch (e: NFALException) {
            logger.i(
                e,
                account.emailAddress + " : updateUserDisplayName has finished (failed : " + e.message + ")"
            )
            throw e
        } catch (e: Exception) {
            logger.i(
                e,
                account.emailAddress + " : updateUserDisplayName has finished (failed : " + e.message + ")"
            )
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, cause = e)
        }
    }

    /**
     * Sends the photo to the endpoint under the given file name and returns the service's string
     * result. Errors are mapped the same way as in the other workspace calls.
     */
    private fun uploadPhoto(account: AccountEntity, fileName: String, photo: IFile): String {
        val logger = LogTimberTree("NFAL", account.id).logger
        logger.i(account.emailAddress + " : uploadPhoto started")

        val interactor = NFALUploadPhotoService(context, getEndpointStr(), domainFactory)
        try {
            return interactor.execute(account, NFALUploadPhotoService.Param(fileName, photo))
        } catch (e: NFALException) {
            logger.i(e, account.emailAddress + " : uploadPhoto has finished (failed : " + e.message + ")")
            throw e
        } catch (e: Exception) {
            logger.i(e, account.emailAddress + " : uploadPhoto has finished (failed : " + e.message + ")")
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, cause = e)
        }
    }

    /**
     * A null result is passed through. Every failure becomes a PaymentException of type
     * UnknownError, with the cause kept, rather than an NFALException.
     */
    override fun checkPayment(account: AccountEntity): CheckPaymentResult? {
        val interactor = NFALCheckPaymentService(account, domainFactory)
        try {
            return interactor(null)
        } catch (e: Exception) {
            throw PaymentException(PaymentErrorType.UnknownError, e)
        }
    }

    /**
     * Registration error mapping: NFALExceptions pass through, IOException becomes
     * ErrorNetworkIssue, and anything else becomes ErrorRegister.
     */
    override fun registerNFAL(account: AccountEntity): NFALTokenResult {
        val logger = LogTimberTree("NFAL", account.id).logger
        logger.i(account.emailAddress + " : register started ")

        val service = NFALRegisterService(context, getEndpointStr(), domainFactory)
        try {
            // A null service result throws at !!, and the generic catch below turns it into
            // ErrorRegister.
            val result = service.execute(account)!!
            logger.i(account.emailAddress + " : register has finished (success)")
            return result
        } catch (e: NFALException) {
            logger.i(account.emailAddress + " : register has finished (failed : " + e.message + ")")
            throw e
        } catch (e: IOException) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, "ErrorRegister", e)
        } catch (e: Exception) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorRegister, null, e)
        }
    }

    /**
     * Needs only an email, not an account. IOException becomes ErrorNetworkIssue; any other
     * failure, including a null result at !!, becomes ErrorNoWorkspaceId.
     */
    override fun getWorkspaceList(email: String): WorkspaceData {
        val service = NFALWorkspaceListService(context, getEndpointStr(), domainFactory)

        try {
            return service.execute(email)!!
        } catch (e: NFALException) {
            Timber.i(email + " :  workspaceList has finished (failed : " + e.message + ")")
            throw e
        } catch (e: IOException) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, "ErrorWorkspaceListFail", e)
        } catch (e: Exception) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorNoWorkspaceId, null, e)
        }
    }

    /**
     * Returns null when there is no positive default account id or no matching account. The
     * service object is built before that check. IOException becomes ErrorNetworkIssue without
     * logging, and other non-NFAL failures become ErrorUnknown.
     */
    override suspend fun getMobileLogin(type: WebPathType): String? {
        val service = NFALMobileLoginService(context, type, getEndpointStr(), domainFactory)
        val accountId = accountRepository.defaultAccountId

        if (accountId <= 0) {
            return null
        }

        val account = accountRepository.getAccount(accountId) ?: return null

        try {
            return service.execute(account, Unit)
        } catch (e: NFALException) {
            Timber.wtf(e)
            throw e
        } catch (e: IOException) {
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, cause = e)
        } catch (e: Exception) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorUnknown, cause = e)
        }
    }

    /**
     * Uses the same error mapping as getMobileLogin, but for an explicitly given account.
     */
    override fun darkWebLogin(account: AccountEntity): String? {
        val service = NFALDarkWebLoginService(context, getEndpointStr(), domainFactory)

        try {
            return service.execute(account, Unit)
        } catch (e: NFALException) {
            Timber.wtf(e)
            throw e
        } catch (e: IOException) {
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, cause = e)
        } catch (e: Exception) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorUnknown, cause = e)
        }
    }

    /**
     * Needs neither an account nor the context, only the current endpoint and the server name.
     * Errors are mapped as in getMobileLogin.
     */
    override suspend fun cloudLanding(serverName: String, redirectType: String?): String? {
        val service = NFALZoomLandingService(getEndpointStr(), domainFactory)

        try {
            return service.execute(NFALZoomLandingService.Param(serverName, redirectType))
        } catch (e: NFALException) {
            Timber.wtf(e)
            throw e
        } catch (e: IOException) {
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, cause = e)
        } catch (e: Exception) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorUnknown, cause = e)
        }
    }

    /**
     * Returns the service's boolean result, with the same NFAL, IO and unknown error mapping as
     * the landing calls.
     */
    override fun updateOboToken(account: AccountEntity): Boolean {
        val service = NFALOBOTokenUpdateService(context, getEndpointStr(), domainFactory)

        try {
            return service.execute(account, Unit)
        } catch (e: NFALException) {
            Timber.wtf(e)
            throw e
        } catch (e: IOException) {
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, cause = e)
        } catch (e: Exception) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorUnknown, cause = e)
        }
    }

    /**
     * Uses defaultNfalUrl rather than getEndpointStr, so a compliance enterprise address does not
     * affect detection. Exceptions from the service propagate without being wrapped.
     */
    override fun autoDetect(email: String): NFALAutoDetectedServer? {
        val service = NFALAutoDetectService(defaultNfalUrl, domainFactory)
        return service.execute(email)
    }

    /**
     * Passes this manager to the service along with the SSL pinning manager. Any exception
     * propagates to the caller unchanged.
     */
    override fun getGraphToken(nfalValueStr: String, nfalToken: NFALToken): AuthenticationResult {
        val service = NFALGetGraphTokenService(domainFactory.getSSLPinningManager(), this)
        return service.execute(nfalValueStr, nfalToken)
    }

    override fun createRefreshTokenAuthenticator(): IOAuthRefreshTokenRequester {
        return NFALOAuthRefreshAuthenticator(domainFactory)
    }

    /**
     * Device updates run through the interactor directly, with no logging or wrapping of failures.
     */
    override fun updateDevice(account: AccountEntity, device: UpdateDevice): UpdateDeviceResult {
        val deviceUpdateInteractor = NFALUpdateDeviceService(account, domainFactory)
        return deviceUpdateInteractor(device)
    }

    /**
     * Only packages the arguments into a new NFALTokenUpdater; no network work happens until that
     * updater is used.
     */
    override fun createTokenUpdater(
        authObj: NFALPackedString,
        emailAddress: String?,
        hostAuthId: Long,
        accountId: Long,
        tokenType: TokenData?,
        force: Boolean
    ): ITokenUpdater {
        return NFALTokenUpdater(
            context,
            domainFactory,
            authObj,
            emailAddress,
            hostAuthId,
            accountId,
            tokenType,
            force
        )
    }

    /**
     * Resolves the manager from Koin with the vendor's logo URL and the given config. No
     * credential is built, so this never falls back to a no-op manager.
     */
    override fun createCompanyLogoManager(config: CompanyLogoConfig): CompanyLogoManager {
        val endPointUrl = domainFactory.vendor.companyLogServiceUrl(defaultNfalUrl)

        return KoinPlatform.getKoin().get<CompanyLogoManager> {
            parametersOf(endPointUrl, config)
        }
    }

    /**
     * Gated on vendor support and on the app config's email migration flag.
     * createServiceCredential is not wrapped in a try here, so a missing account, workspace id or
     * primary email throws to the caller instead of yielding the no-op manager.
     */
    override fun createEmailMigrationManager(): EmailMigrationManager {
        if (!domainFactory.vendor.isSupportOfficeMailApiServer) return NoEmailMigrationManagerImpl

        val appConfig = domainFactory.appConfigManager.appConfig
        if (!appConfig.hasEmailMigration()) return NoEmailMigrationManagerImpl

        val apiUrl = domainFactory.vendor.emailMigrationUrl(defaultNfalUrl)

        val serviceCredential = createServiceCredential()

        return KoinPlatform.getKoin().get<EmailMigrationManager>(named("email-migration")) {
            parametersOf(apiUrl, serviceCredential)
        }
    }

    /**
     * Returns the no-op manager when the vendor lacks support, when there is no account, or when
     * the account is not a compliance account. The API URL is derived from the receive host auth
     * address plus any custom URL from preferences.
     */
    override fun createOfficeMailApiManager(account: AccountEntity?): OfficeMailApiManager {
        if (!domainFactory.vendor.isSupportOfficeMailApiServer) return NoOfficeMailApiManagerImpl
        if (account == null) return NoOfficeMailApiManagerImpl

        // Only compliance accounts are supported
        if (!account.isCompliance) return NoOfficeMailApiManagerImpl

        val customApiUrl = preferenceRepository.customOfficeMailServerApiUrl
        // If the receive host auth has no address, the elvis returns the no-op manager before any
        // credential is built.
        val apiUrl = accountRepository.getOrCreateHostAuthRecv(account)?.address?.let {
            domainFactory.vendor.officeMailServerApiUrl(it, customApiUrl, account.isTestBedDomain)
        } ?: return NoOfficeMailApiManagerImpl

        return try {
            val serviceCredential = createServiceCredential()

            KoinPlatform.getKoin().get<OfficeMailApiManager>(named("officemail-api")) {
                parametersOf(apiUrl, serviceCredential)
            }
        } catch (e: NFALException) {
            Timber.wtf(e)
            // Missing account, workspace id or primary email means the user is not in a usable
            // workspace yet, so the no-op manager is returned; any other NFAL error propagates.
            if (e.errorCode == NFALErrorCode.ErrorNoAccount ||
                e.errorCode == NFALErrorCode.ErrorWorkspaceId ||
                e.errorCode == NFALErrorCode.ErrorPrimaryEmail
            ) {
                NoOfficeMailApiManagerImpl
            } else {
                throw e
            }
        }
    }

    /**
     * No vendor gate applies here. The AI output language is read from preferences at creation
     * time, so a later change needs a new manager. Missing credentials fall back to
     * NoOfficeVaultManager.
     */
    override fun createVaultManager(): OfficeVaultManager {
        val outputLanguage = preferenceRepository.aiLanguage.value

        val endPointUrl = domainFactory.vendor.officeVaultUrl(defaultNfalUrl)

        try {
            val serviceCredential = createServiceCredential()

            return KoinPlatform.getKoin().get<OfficeVaultManager>(named("ai-office-vault")) {
                parametersOf(endPointUrl, outputLanguage, serviceCredential)
            }
        } catch (e: NFALException) {
            Timber.wtf(e)
            if (e.errorCode == NFALErrorCode.ErrorNoAccount ||
                e.errorCode == NFALErrorCode.ErrorWorkspaceId ||
                e.errorCode == NFALErrorCode.ErrorPrimaryEmail
            ) {
                return NoOfficeVaultManager
            }
            throw e
        }
    }

    /**
     * Gated on vendor AI support. It otherwise mirrors createVaultManager: the language is taken
     * at creation, and missing credentials fall back to NoAiManagerImpl.
     */
    override fun createAiManager(): AiManager {
        if (!domainFactory.vendor.isSupportAiIntelligence) return NoAiManagerImpl

        val outputLanguage = preferenceRepository.aiLanguage.value

        val endPointUrl = domainFactory.vendor.aiServiceUrl(defaultNfalUrl)

        try {
            val serviceCredential = createServiceCredential()

            return KoinPlatform.getKoin().get<AiManager>(named("ai-intelligence")) {
                parametersOf(endPointUrl, outputLanguage, serviceCredential)
            }
        } catch (e: NFALException) {
            Timber.wtf(e)
            if (e.errorCode == NFALErrorCode.ErrorNoAccount ||
                e.errorCode == NFALErrorCode.ErrorWorkspaceId ||
                e.errorCode == NFALErrorCode.ErrorPrimaryEmail
            ) {
                return NoAiManagerImpl
            }
            throw e
        }
    }

    /**
     * Building the credential requires three things, each with its own error code: a workspace
     * account (ErrorNoAccount), a stored token with a workspace id (ErrorWorkspaceId), and a
     * primary email (ErrorPrimaryEmail). The callers' fallbacks check exactly these three codes.
     * The token is looked up through domainFactory.getNFALManager() rather than directly on this
     * instance.
     */
    private fun createServiceCredential(): ServiceCredential {
        val account = accountRepository.workspaceAccountOrNull ?: throw NFALException(NFALErrorCode.ErrorNoAccount)
        val nfalToken = domainFactory.getNFALManager().findNFALTokenOrNull(account)

        val workspaceId =
            nfalToken?.workspaceId?.toInt()
                ?: throw NFALException(NFALErrorCode.ErrorWorkspaceId)

        val emailAddress =
            domainFactory.getNFALManager().workspaceRepository.primaryEmail
                ?: throw NFALException(NFALErrorCode.ErrorPrimaryEmail)

        val deviceId = domainFactory.appDeviceIdManager.appDeviceId
        val productName = environmentManager.getProductName()

        // The access token defaults to an empty string when the stored token has none. The
        // trailing lambda handed to ServiceCredential forces a refresh through
        // NFALRefreshTokenUpdater.
        return ServiceCredential(
            productName,
            deviceId,
            emailAddress,
            workspaceId.toLong(),
            nfalToken.pAccessToken ?: ""
        ) {
            val nfalTokenUpdaterResult = NFALRefreshTokenUpdater(
                account,
                domainFactory.getNFALManager(),
                domainFactory,
                true
            ).updateToken()

            // A refreshed token replaces the one held on the account's hostAuthRecv. If the
            // refresh returns null, the existing token's access token is returned instead, or an
            // empty string when there is no token at all.
            nfalTokenUpdaterResult?.let {
                account.hostAuthRecv?.nfalToken = it
            }

            account.hostAuthRecv?.nfalToken?.pAccessToken ?: ""
        }
    }

    /**
     * Gated on vendor schedule-send support. Missing credentials fall back to
     * NoScheduledEmailManagerImpl, and other NFAL errors propagate.
     */
    override fun createScheduleSendManager(): ScheduledEmailManager {
        if (!domainFactory.vendor.isSupportScheduleSend) return NoScheduledEmailManagerImpl

        try {
            val serviceCredential = createServiceCredential()
            val endPointUrl = domainFactory.vendor.scheduleSendUrl(defaultNfalUrl)

            return KoinPlatform.getKoin().get<ScheduledEmailManager>(named("schedule-send")) {
                parametersOf(endPointUrl, serviceCredential)
            }
        } catch (e: NFALException) {
            Timber.wtf(e)
            if (e.errorCode == NFALErrorCode.ErrorNoAccount ||
                e.errorCode == NFALErrorCode.ErrorWorkspaceId ||
                e.errorCode == NFALErrorCode.ErrorPrimaryEmail
            ) {
                return NoScheduledEmailManagerImpl
            }
            throw e
        }
    }

    /**
     * There is no vendor gate, so every vendor gets a real manager once a workspace account,
     * workspace id and primary email exist.
     */
    override fun createUserSettingsManager(): UserSettingsManager {
        try {
            val serviceCredential = createServiceCredential()
            val endPointUrl = domainFactory.vendor.userSettingsUrl(defaultNfalUrl)

            return KoinPlatform.getKoin().get<UserSettingsManager>(named("user-settings")) {
                parametersOf(endPointUrl, serviceCredential)
            }
        } catch (e: NFALException) {
            Timber.wtf(e)
            if (e.errorCode == NFALErrorCode.ErrorNoAccount ||
                e.errorCode == NFALErrorCode.ErrorWorkspaceId ||
                e.errorCode == NFALErrorCode.ErrorPrimaryEmail
            ) {
                return NoUserSettingsManagerImpl
            }
            throw e
        }
    }

    /**
     * Unlike the other factories, this passes getEndpointStr() itself, so a compliance enterprise
     * address redirects organization-chart calls.
     */
    override fun createOrganizationChartManager(): OrganizationChartManager {
        if (!domainFactory.vendor.supportOrganizationChart) return NoneOrganizationChartManagerImpl

        try {
            val endPointUrl = getEndpointStr()
            val serviceCredential = createServiceCredential()

            return KoinPlatform.getKoin().get<OrganizationChartManager>(named("organization-chart")) {
                parametersOf(endPointUrl, serviceCredential)
            }
        } catch (e: NFALException) {
            Timber.wtf(e)
            if (e.errorCode == NFALErrorCode.ErrorNoAccount ||
                e.errorCode == NFALErrorCode.ErrorWorkspaceId ||
                e.errorCode == NFALErrorCode.ErrorPrimaryEmail
            ) {
                return NoneOrganizationChartManagerImpl
            }
            throw e
        }
    }

    /**
     * Disabled both when the vendor lacks customer contacts and when the app store type is
     * MarketProfile. Both checks run before any credential is built.
     */
    override fun createCustomerContactManager(): CustomerContactManager {
        if (!domainFactory.vendor.supportCustomerContact) return NoCustomerContactManagerImpl

        val appConfigManager = domainFactory.appConfigManager
        if (appConfigManager.getAppStoreType() == AppConfigStoreType.MarketProfile) return NoCustomerContactManagerImpl

        try {
            val endPointUrl = domainFactory.vendor.contactServiceUrl(defaultNfalUrl)
            val serviceCredential = createServiceCredential()

            return KoinPlatform.getKoin().get<CustomerContactManager>(named("customer-contacts")) {
                parametersOf(endPointUrl, serviceCredential)
            }
        } catch (e: NFALException) {
            Timber.wtf(e)
            if (e.errorCode == NFALErrorCode.ErrorNoAccount ||
                e.errorCode == NFALErrorCode.ErrorWorkspaceId ||
                e.errorCode == NFALErrorCode.ErrorPrimaryEmail
            ) {
                return NoCustomerContactManagerImpl
            }
            throw e
        }
    }

    /**
     * Builds a landing URL for the given NFALType, with optional email, redirect type and schema.
     * Errors are mapped as in getMobileLogin.
     */
    override fun getLandingUrl(
        type: NFALType,
        email: String?,
        redirectType: String?,
        schema: String?
    ): String? {
        val service = NFALLandingService(context, type, getEndpointStr(), domainFactory)

        try {
            return service.execute(NFALLandingService.Param(email, redirectType, schema))
        } catch (e: NFALException) {
            Timber.wtf(e)
            throw e
        } catch (e: IOException) {
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, cause = e)
        } catch (e: Exception) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorUnknown, cause = e)
        }
    }

    /**
     * Any NFALException from the service is replaced by a bare ErrorNoRegister, with the original
     * not kept as the cause. A null result throws at !! and becomes ErrorUnknown.
     */
    override fun updatePurchasesInfo(purchases: GooglePurchases): SubscribeInfo {
        val service = NFALSubscribeService(context, getEndpointStr(), domainFactory)

        try {
            return service.execute(purchases)!!
        } catch (e: NFALException) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorNoRegister)
        } catch (e: IOException) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, cause = e)
        } catch (e: Exception) {
            Timber.wtf(e)
            throw NFALException(NFALErrorCode.ErrorUnknown, cause = e)
        }
    }

    /**
     * Registers the host auth with NFAL, using a new empty account when no account id is given.
     */
    override fun registerNFALIfNeed(
        accountId: Long,
        ewsUrl: String?,
        hostAuth: HostAuthEntity
    ): NFALTokenResult? {
        // A non-positive id creates an unsaved empty account filled with the host auth's temporary
        // email and the given EWS URL. If a positive id has no matching account, the method
        // returns null without registering. Registration errors from registerNFAL propagate
        // unchanged.
        val targetAccount = if (accountId <= 0) {
            val account = accountRepository.createEmptyAccount()
            account.emailAddress = hostAuth.tempEmailAddress
            account.ewsUrl = ewsUrl

            account
        } else {
            accountRepository.getAccount(accountId)
        }

        val account = targetAccount ?: return null
        account.hostAuthRecv = hostAuth

        return this.registerNFAL(account)
    }

    /**
     * Every failure from findNFALToken, including ErrorNoRegister, is printed and turned into
     * null.
     */
    override fun findNFALTokenOrNull(accountEntity: AccountEntity): NFALToken? {
        return try {
            findNFALToken(accountEntity)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun findNFALToken(account: AccountEntity): NFALToken {
        val hostAuth = accountRepository.getOrCreateHostAuthRecv(account)

        // A saved account must already have a stored host auth.
        if (account.isSaved && hostAuth.id <= 0) {
            throw NFALException(NFALErrorCode.ErrorNoRegister)
        }

        return hostAuth.nfalToken ?: throw NFALException(NFALErrorCode.ErrorNoRegister)
    }

    override fun graphQLEndpoint(): String {
        // Appends the graphql path to whatever getEndpointStr yields, so the compliance enterprise
        // address applies here as well.
        return "${getEndpointStr()}/graphql"
    }

    override fun isConnectDev(): Boolean {
        // Checked against defaultNfalUrl, so a compliance enterprise address does not change the
        // answer.
        return vendor.isConnectDev(defaultNfalUrl)
    }

    override fun createMailStorageManager(): MailStorageManager {
        // Depends on the provision stored by provisioning. With no provision, or with office mail
        // disabled, the no-op storage manager is returned without building a credential.
        val isEnableOfficeMail = this.workspaceRepository.provision?.enableOfficemail ?: false
        if (isEnableOfficeMail) {
            try {
                val endPointUrl = domainFactory.vendor.officeMailStorageUrl(defaultNfalUrl)
                val serviceCredential = createServiceCredential()

                return KoinPlatform.getKoin().get<MailStorageManager>(
                    named("officemail-storage")
                ) {
                    parametersOf(endPointUrl, serviceCredential)
                }
            } catch (e: NFALException) {
                Timber.wtf(e)
                // Uses the same three missing-credential codes as the other factories to fall back
                // to the no-op manager; any other NFAL error propagates.
                if (e.errorCode == NFALErrorCode.ErrorNoAccount ||
                    e.errorCode == NFALErrorCode.ErrorWorkspaceId ||
                    e.errorCode == NFALErrorCode.ErrorPrimaryEmail
                ) {
                    return NoMailStorageManagerImpl
                }
                throw e
            }
        }

        return NoMailStorageManagerImpl
    }
}
