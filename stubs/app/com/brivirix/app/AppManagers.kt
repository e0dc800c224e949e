// Stand-ins for the app's managers that this library asks DomainFactory for: plain ones where the
// app's manager fronts a device, a sign-in or licence service, real in-memory work elsewhere.
package com.brivirix.app

import android.net.Uri
import android.os.Build
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.HostAuthEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.manager.AppDeviceIdManager
import com.brivirix.hd3.domain.manager.AppStateManager
import com.brivirix.hd3.domain.manager.BitmapManager
import com.brivirix.hd3.domain.manager.ComplianceManager
import com.brivirix.hd3.domain.manager.EmlManager
import com.brivirix.hd3.domain.manager.EnvironmentManager
import com.brivirix.hd3.domain.manager.FileManager
import com.brivirix.hd3.domain.manager.JobWorkerManager
import com.brivirix.hd3.domain.manager.LicenseManager
import com.brivirix.hd3.domain.manager.NetworkManager
import com.brivirix.hd3.domain.manager.NotificationManager
import com.brivirix.hd3.domain.manager.PhotoManager
import com.brivirix.hd3.domain.manager.SMIMEManager
import com.brivirix.hd3.domain.manager.SSLPinningManager
import com.brivirix.hd3.domain.manager.StringManager
import com.brivirix.hd3.domain.manager.SyncError
import com.brivirix.hd3.domain.model.AppConfigStoreType
import com.brivirix.hd3.domain.model.signature.SignatureContentData
import com.brivirix.hd3.domain.model.signature.SignatureMimeData
import com.brivirix.hd3.domain.platform.cypher.SecureString
import com.brivirix.hd3.domain.platform.cypher.file.IFile
import com.brivirix.hd3.domain.platform.cypher.file.LocalFile
import com.brivirix.hd3.domain.repository.WorkspaceRepository
import com.brivirix.hd3.domain.restriction.AppConfig
import com.brivirix.hd3.domain.restriction.AppConfigManager
import okhttp3.CertificatePinner
import java.io.File
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher

/** The device's connectivity, as a test sets it. */
class AppNetworkManager : NetworkManager {
    override var networkConnected = true

    /** Stands in for the mail provider's on-behalf-of sign-in. */
    override fun retrieveOBOToken(account: AccountEntity, hostAuth: HostAuthEntity): SecureString? =
        account.emailAddress?.let { SecureString("obo-$it") }
}

/** No pins: the stand-in servers speak plain HTTP on 127.0.0.1. */
class AppSslPinningManager : SSLPinningManager {
    override val certificatePinner: CertificatePinner = CertificatePinner.DEFAULT
}

/** RSA-OAEP (SHA-1, MGF1) with a public key given as base64 X.509 DER. */
class AppSmimeManager : SMIMEManager {
    /** Set by a test: the next call fails, as a device's crypto provider may. */
    var failNext = false

    override fun oaepEncrypt(publicKey: String, data: ByteArray): ByteArray {
        if (failNext) {
            failNext = false
            throw java.security.GeneralSecurityException("provider failure")
        }
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey)))
        return Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").apply { init(Cipher.ENCRYPT_MODE, key) }.doFinal(data)
    }
}

class AppDeviceIds : AppDeviceIdManager {
    private val id = UUID.randomUUID().toString()
    override fun getAppDeviceId(): String = id
    override fun getDeviceIdDcloud(): String = "dc-$id"
}

class AppEnvironment : EnvironmentManager {
    var b2b = false
    var webViewCacheTrims = 0
    override fun getProductName(): String = "rework"
    override fun appVersionCode(): String = "100"
    override fun appVersion(): String = "1.0.0"
    override fun isB2b(): Boolean = b2b
    override fun getDeviceName(): String = "Robolectric"
    override fun getOsVersion(): String = Build.VERSION.RELEASE
    override fun trimWebViewCache() {
        webViewCacheTrims++
    }
}

/**
 * Keeps the workspace id it is given, else knows the workspace whose token the app holds (the one
 * the account registered into); its licence check always refuses.
 */
class AppLicenseManager(private val workspace: () -> WorkspaceRepository) : LicenseManager {
    private var workspaceId: Int? = null
    override val currentWorkspaceId: Int? get() = workspaceId ?: workspace().nfalToken?.workspaceId?.toIntOrNull()
    override fun setCurrentWorkspaceId(workspaceId: Int) {
        this.workspaceId = workspaceId
    }
    override fun clearLicense() {
        workspaceId = null
    }
    override fun checkLicenseWithoutCache(account: AccountEntity) {
        throw NFALException(NFALErrorCode.ErrorLicense, "no licence")
    }
}

/** Records the jobs the library asks the app's worker for. */
class AppJobWorker : JobWorkerManager {
    val jobs = CopyOnWriteArrayList<String>()

    /** What the app's chat worker runs when chat is restarted. */
    var onRestartChat: () -> Unit = {}
    override fun updateOboToken(accountId: Long) {
        jobs.add("updateOboToken:$accountId")
    }
    override fun updateDevice(accountId: Long, useDelay: Boolean) {
        jobs.add("updateDevice:$accountId:$useDelay")
    }
    override fun restartChat() {
        jobs.add("restartChat")
        onRestartChat()
    }
}

class AppComplianceManager : ComplianceManager {
    override var supportRestriction = false
    var workspaceId: Int? = null
    var appConfigId: Int? = null
    override fun currentWorkspaceId(): Int? = workspaceId
    override fun currentAppConfigId(): Int? = appConfigId
}

class AppNotifications : NotificationManager {
    var accessDeniedCleared = 0
    override fun clearAccessDenied() {
        accessDeniedCleared++
    }
}

class AppStates : AppStateManager {
    val syncErrors = CopyOnWriteArrayList<SyncError>()
    override fun raiseSyncError(error: SyncError) {
        syncErrors.add(error)
    }
}

class AppConfigs : AppConfigManager {
    var emailMigration = false
    var storeType = AppConfigStoreType.Store
    var gigapodUrl = ""
    override val appConfig: AppConfig = object : AppConfig {
        override fun hasEmailMigration(): Boolean = emailMigration
        override fun gigapodServerUrl(): String = gigapodUrl
    }
    override fun getAppStoreType(): AppConfigStoreType = storeType
}

/** Puts a signature's inline images into its HTML as data URIs. */
class AppEml : EmlManager {
    override fun convertSignatureContentDataTo(content: SignatureContentData): SignatureMimeData =
        SignatureMimeData(content.inlineImages.entries.fold(content.html) { html, (cid, bytes) ->
            html.replace("cid:$cid", "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes))
        })
}

/** Plain stand-in for the app's image code: it hands the photo back unchanged when it fits [maxSize], else null. */
class AppBitmaps : BitmapManager {
    var glideCacheClears = 0
    override fun resizePhotoData(data: ByteArray, maxSize: Int): ByteArray? = data.takeIf { it.size <= maxSize }
    override fun clearGlideDiskCache() {
        glideCacheClears++
    }
    override fun convertHeifToBitmap(file: IFile): IFile? = file
}

/** The app's files under [root]. */
class AppFileManager(private val root: File) : FileManager {
    override val cacheDir: File = File(root, "cache").apply { mkdirs() }
    override fun createChatFile(chatRoomId: Long, fileKey: String): IFile = LocalFile(File(root, "chat/$chatRoomId/$fileKey"))
    override fun createChatFilePreview(chatRoomId: Long, fileKey: String): IFile = LocalFile(File(root, "chat/$chatRoomId/preview/$fileKey"))
    override fun createFile(name: String, file: IFile): IFile? =
        LocalFile(File(root, "files/$name")).also { IFile.copyTo(file, it) }
    override fun createCacheTempFile(destPrefix: String): IFile = LocalFile(File.createTempFile(destPrefix, null, cacheDir))
    override fun createExternalAccessUri(file: File): Uri = Uri.fromFile(file)
}

/** Keeps account photos as the base64 text it is given, keyed by a content hash. */
class AppPhotos : PhotoManager {
    val photos = mutableMapOf<String, String>()
    override fun updateAccountPhoto(email: String, base64: String): String? {
        photos[email] = base64
        return "photo-" + base64.hashCode().toUInt().toString(16)
    }
}

/** HTML to plain text: tags dropped, entities read. */
class AppStrings : StringManager {
    override fun chatMessageToText(html: String): String =
        html.replace(Regex("<br\\s*/?>|</p>"), "\n").replace(Regex("<[^>]+>"), "")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").trim()
}
