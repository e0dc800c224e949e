// Stand-ins for the app's own repositories (its databases and preferences), kept in memory, with
// the members this library calls.
package com.brivirix.app

import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.ChatMemberEntity
import com.brivirix.hd3.domain.entity.HostAuthEntity
import com.brivirix.hd3.domain.model.AiLanguage
import com.brivirix.hd3.domain.model.DeviceActivateStatus
import com.brivirix.hd3.domain.model.GraphToken
import com.brivirix.hd3.domain.model.chat.ChatRemoteMember
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.DirectCloudPickerFolder
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.DirectCloudToken
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.LoginRequest
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodLoginParameters
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodPickerFolder
import com.brivirix.hd3.domain.model.nfal.NFALToken
import com.brivirix.hd3.domain.model.nfal.NFALWorkspaceProvision
import com.brivirix.hd3.domain.model.signature.SignatureContent
import com.brivirix.hd3.domain.model.workspace.WorkspaceActivate
import com.brivirix.hd3.domain.model.workspace.WorkspaceRole
import com.brivirix.hd3.domain.platform.cypher.SecureString
import com.brivirix.hd3.domain.platform.cypher.file.IFile
import com.brivirix.hd3.domain.platform.cypher.file.LocalFile
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.repository.ChatMemberRepository
import com.brivirix.hd3.domain.repository.ComplianceRepository
import com.brivirix.hd3.domain.repository.HostAuthRepository
import com.brivirix.hd3.domain.repository.PreferenceRepository
import com.brivirix.hd3.domain.repository.SignatureRepository
import com.brivirix.hd3.domain.repository.WorkspaceRepository
import com.brivirix.hd3.domain.restriction.Compliance
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Request

class InMemoryAccountRepository(private val workspace: () -> WorkspaceRepository) : AccountRepository {
    val accounts = CopyOnWriteArrayList<AccountEntity>()
    private val nextId = AtomicLong(1)
    var defaultId: Long = 0

    /** Stores [account] as the app's database would, giving it and its host auth ids. */
    fun save(account: AccountEntity): AccountEntity {
        if (account.id <= 0) account.id = nextId.getAndIncrement()
        account.hostAuthRecv?.let { if (it.id <= 0) it.id = nextId.getAndIncrement() }
        account.hostAuthRecv = account.hostAuthRecv
        if (accounts.none { it === account }) accounts.add(account)
        if (defaultId <= 0) defaultId = account.id
        return account
    }

    override fun getAccount(id: Long): AccountEntity? = accounts.firstOrNull { it.id == id }

    override fun getAccount(emailAddress: String?): AccountEntity? =
        accounts.firstOrNull { it.emailAddress.equals(emailAddress, true) }

    override fun getDefaultAccount(): AccountEntity? = getAccount(defaultId)

    override fun getDefaultAccountId(): Long = defaultId

    override fun getWorkspaceAccount(): AccountEntity = getWorkspaceAccountOrNull() ?: throw IllegalStateException("no workspace account")

    /** The account of the workspace's primary e-mail, else the app's default account. */
    override fun getWorkspaceAccountOrNull(): AccountEntity? =
        workspace().primaryEmail?.let { getAccount(it) } ?: getDefaultAccount()

    override fun getRestrictAccount(): AccountEntity? = accounts.firstOrNull { it.isCompliance }

    override fun createEmptyAccount(): AccountEntity = AccountEntity()

    override fun findOwnerAccount(account: AccountEntity): AccountEntity? =
        account.ownerAccountKey.takeIf { it > 0 }?.let { getAccount(it) }

    override fun findNFALAccounts(): List<AccountEntity> = accounts.filter { it.hostAuthRecv?.nfalToken != null }

    override fun getOrCreateHostAuthRecv(account: AccountEntity): HostAuthEntity =
        account.hostAuthRecv ?: HostAuthEntity().also {
            if (account.isSaved) it.id = nextId.getAndIncrement()
            account.hostAuthRecv = it
        }

    override fun updateAccountExtraData(account: AccountEntity) {
        getAccount(account.id)?.accountExtraData = account.accountExtraData
    }

    override fun updatePhotoKey(account: AccountEntity, photoKey: String) {
        account.photoKey = photoKey
    }
}

class InMemoryHostAuthRepository(private val accounts: InMemoryAccountRepository) : HostAuthRepository {
    val graphTokens = mutableMapOf<Long, GraphToken>()
    val tokenErrors = mutableMapOf<Long, String>()

    override fun getHostAuthWithId(id: Long): HostAuthEntity? =
        accounts.accounts.mapNotNull { it.hostAuthRecv }.firstOrNull { it.id == id }

    override fun updateGraphToken(hostAuthId: Long, graphToken: GraphToken) {
        graphTokens[hostAuthId] = graphToken
    }

    override fun updateToken(hostAuthId: Long, packedAuth: SecureString, accessToken: SecureString?, error: String?) {
        getHostAuthWithId(hostAuthId)?.let {
            it.extra1 = packedAuth.toInsecureString()
            it.password = accessToken
        }
        tokenErrors.remove(hostAuthId)
    }

    override fun updateTokenError(hostAuthId: Long, error: String) {
        tokenErrors[hostAuthId] = error
    }
}

/**
 * The workspace data; photos are fetched from their URL into [dir], as the app's image loader
 * would.
 */
class InMemoryWorkspaceRepository(private val dir: File, private val accounts: () -> AccountRepository) : WorkspaceRepository {
    private val http = OkHttpClient()
    private var primary: String? = null
    private var token: NFALToken? = null
    private var userName: String? = null
    private var userPhoto: IFile? = null
    var workspaceName: String? = null
        private set
    var workspaceRole: WorkspaceRole? = null
        private set
    var workspacePhoto: IFile? = null
    private var provisionValue: NFALWorkspaceProvision? = null

    override fun getPrimaryEmail(): String? = primary

    override fun setPrimaryEmail(email: String) {
        primary = email
    }

    override fun getNfalToken(): NFALToken? = token

    override fun updateNFALToken(token: NFALToken) {
        this.token = token
    }

    /** Forgets the workspace once no account is registered with it any more. */
    override fun clearIfInvalidate() {
        if (token != null && accounts().findNFALAccounts().isEmpty()) {
            token = null
            primary = null
            provisionValue = null
        }
    }

    override fun getUserDisplayName(): String? = userName

    override fun setUserDisplayName(name: String) {
        userName = name
    }

    override fun getUserPhotoFile(): IFile? = userPhoto

    override fun clearUserPhoto() {
        userPhoto?.delete()
        userPhoto = null
    }

    override fun updateUserPhoto(url: String): IFile? = download(url, "user-photo")?.also { userPhoto = it }

    override fun clearWorkspacePhoto() {
        workspacePhoto?.delete()
        workspacePhoto = null
    }

    override fun updateWorkspacePhoto(url: String) {
        workspacePhoto = download(url, "workspace-photo")
    }

    override fun setWorkspaceName(name: String?) {
        workspaceName = name
    }

    override fun setWorkspaceRole(role: WorkspaceRole) {
        workspaceRole = role
    }

    override fun getProvision(): NFALWorkspaceProvision? = provisionValue

    override fun updateProvision(provision: NFALWorkspaceProvision) {
        provisionValue = provision
    }

    private fun download(url: String, name: String): IFile? {
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return null
            val file = LocalFile(File(dir, name))
            file.newBufferedOutputStream().use { out -> response.body!!.byteStream().copyTo(out) }
            return file
        }
    }
}

class InMemoryPreferenceRepository : PreferenceRepository {
    private var deviceActivate: DeviceActivateStatus? = null
    private var workspaceStatus = WorkspaceActivate.Activate
    var customOfficeMailUrl: String? = null
    var language = AiLanguage.English

    override fun getCurrentDeviceActivate(): DeviceActivateStatus? = deviceActivate

    override fun setCurrentDeviceActivate(status: DeviceActivateStatus) {
        deviceActivate = status
    }

    override fun clearCurrentDeviceActivate() {
        deviceActivate = null
    }

    override fun getWorkspaceStatus(): WorkspaceActivate = workspaceStatus

    override fun setWorkspaceStatus(status: WorkspaceActivate) {
        workspaceStatus = status
    }

    override fun clearWorkspaceStatus() {
        workspaceStatus = WorkspaceActivate.Activate
    }

    override fun getCustomOfficeMailServerApiUrl(): String? = customOfficeMailUrl

    override fun getAiLanguage(): AiLanguage = language

    private var directToken: DirectCloudToken? = null
    var directCloudLogin: LoginRequest? = null
        private set
    var directCloudLoginId: String? = null
        private set
    private var directCloudFolders: List<DirectCloudPickerFolder> = emptyList()
    private var gigapodLogin: GigapodLoginParameters? = null
    private var gigapodFolders: List<GigapodPickerFolder> = emptyList()

    override fun getDirectToken(): DirectCloudToken? = directToken

    override fun setDirectToken(token: DirectCloudToken) {
        directToken = token
    }

    override fun setDirectCloudLogin(loginRequest: LoginRequest) {
        directCloudLogin = loginRequest
    }

    override fun setDirectCloudLoginId(loginId: String?) {
        directCloudLoginId = loginId
    }

    override fun getDirectCloudStorageFolderList(): List<DirectCloudPickerFolder> = directCloudFolders

    override fun setDirectCloudStorageFolderList(folders: List<DirectCloudPickerFolder>) {
        directCloudFolders = folders
    }

    override fun getGigapodLogin(): GigapodLoginParameters? = gigapodLogin

    override fun setGigapodLogin(loginRequest: GigapodLoginParameters) {
        gigapodLogin = loginRequest
    }

    override fun getGigapodStorageFolderList(): List<GigapodPickerFolder> = gigapodFolders

    override fun setGigapodStorageFolderList(folders: List<GigapodPickerFolder>) {
        gigapodFolders = folders
    }
}

class InMemoryComplianceRepository : ComplianceRepository {
    var compliance = Compliance()

    override fun createCompliance(): Compliance = compliance
}

class InMemoryChatMemberRepository : ChatMemberRepository {
    val displayNames = mutableMapOf<String, String>()
    val members = ConcurrentHashMap<String, ChatMemberEntity>()

    override fun changeDisplayName(email: String, displayName: String) {
        displayNames[email] = displayName
    }

    override fun findMember(accountId: Long, email: String): ChatMemberEntity? = members[email.lowercase()]

    override fun findMembers(accountId: Long, emails: List<String>): List<ChatMemberEntity> = emails.mapNotNull { findMember(accountId, it) }

    override fun syncMembers(accountId: Long, members: List<ChatRemoteMember>) = members.forEach {
        this.members[it.email.lowercase()] = ChatMemberEntity(it.email.lowercase(), it.name, it.photoUrl)
    }
}

class InMemorySignatureRepository : SignatureRepository {
    val signatures = CopyOnWriteArrayList<SignatureContent>()

    override fun syncItems(items: List<SignatureContent>): Boolean {
        signatures.clear()
        signatures.addAll(items)
        return true
    }

    override fun updateOrInsertSignature(content: SignatureContent?): Boolean {
        content ?: return false
        signatures.removeIf { it.serverId == content.serverId }
        signatures.add(content)
        return true
    }
}
