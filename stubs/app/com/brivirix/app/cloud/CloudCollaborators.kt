// Stand-in for what the app hands the cloud managers (test scope): its stored settings, files,
// device facts and managed configuration, in memory. Interim until the app stand-in core lands.
package com.brivirix.app.cloud

import android.content.Context
import android.net.Uri
import com.brivirix.hd3.domain.manager.AppDeviceIdManager
import com.brivirix.hd3.domain.manager.EnvironmentManager
import com.brivirix.hd3.domain.manager.FileManager
import com.brivirix.hd3.domain.model.AiLanguage
import com.brivirix.hd3.domain.model.AppConfigStoreType
import com.brivirix.hd3.domain.model.DeviceActivateStatus
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.DirectCloudPickerFolder
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.DirectCloudToken
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.LoginRequest
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodLoginParameters
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodPickerFolder
import com.brivirix.hd3.domain.model.workspace.WorkspaceActivate
import com.brivirix.hd3.domain.platform.cypher.file.IFile
import com.brivirix.hd3.domain.platform.cypher.file.LocalFile
import com.brivirix.hd3.domain.repository.PreferenceRepository
import com.brivirix.hd3.domain.restriction.AppConfig
import com.brivirix.hd3.domain.restriction.AppConfigManager
import java.io.File

class CloudPreferences : PreferenceRepository {
    private var deviceActivate: DeviceActivateStatus? = null
    private var workspace: WorkspaceActivate? = null
    private var directToken: DirectCloudToken? = null
    var savedDirectCloudLogin: LoginRequest? = null
    var savedDirectCloudLoginId: String? = null
    private var directFolders: List<DirectCloudPickerFolder> = emptyList()
    private var gigapodLogin: GigapodLoginParameters? = null
    private var gigapodFolders: List<GigapodPickerFolder> = emptyList()

    override fun getCurrentDeviceActivate() = deviceActivate
    override fun setCurrentDeviceActivate(status: DeviceActivateStatus?) { deviceActivate = status }
    override fun clearCurrentDeviceActivate() { deviceActivate = null }
    override fun getWorkspaceStatus() = workspace
    override fun setWorkspaceStatus(status: WorkspaceActivate?) { workspace = status }
    override fun clearWorkspaceStatus() { workspace = null }
    override fun getCustomOfficeMailServerApiUrl(): String? = null
    override fun getAiLanguage(): AiLanguage? = null
    override fun getDirectToken() = directToken
    override fun setDirectToken(token: DirectCloudToken?) { directToken = token }
    override fun setDirectCloudLogin(loginRequest: LoginRequest?) { savedDirectCloudLogin = loginRequest }
    override fun setDirectCloudLoginId(loginId: String?) { savedDirectCloudLoginId = loginId }
    override fun getDirectCloudStorageFolderList() = directFolders
    override fun setDirectCloudStorageFolderList(folders: List<DirectCloudPickerFolder>) { directFolders = folders }
    override fun getGigapodLogin() = gigapodLogin
    override fun setGigapodLogin(loginRequest: GigapodLoginParameters?) { gigapodLogin = loginRequest }
    override fun getGigapodStorageFolderList() = gigapodFolders
    override fun setGigapodStorageFolderList(folders: List<GigapodPickerFolder>) { gigapodFolders = folders }
}

/** The app's files under the context's cache folder. */
class CloudFileManager(private val context: Context) : FileManager {
    override val cacheDir: File get() = context.cacheDir
    override fun createChatFile(chatRoomId: Long, fileKey: String): IFile = LocalFile(File(cacheDir, "chat/$chatRoomId/$fileKey"))
    override fun createChatFilePreview(chatRoomId: Long, fileKey: String): IFile = LocalFile(File(cacheDir, "chat/$chatRoomId/p-$fileKey"))
    override fun createFile(name: String, file: IFile): IFile? = LocalFile(File(cacheDir, name)).also { IFile.copyTo(file, it) }
    override fun createCacheTempFile(destPrefix: String): IFile = LocalFile(File.createTempFile(destPrefix, null, cacheDir))
    override fun createExternalAccessUri(file: File): Uri = Uri.fromFile(file)
}

class CloudDevice : EnvironmentManager, AppDeviceIdManager {
    override fun getProductName() = "Mail"
    override fun appVersionCode() = "100"
    override fun appVersion() = "1.0.0"
    override fun isB2b() = false
    override fun getDeviceName() = "Robolectric"
    override fun getOsVersion() = "15"
    override fun trimWebViewCache() {}
    override fun getAppDeviceId() = "device-1"
    override fun getDeviceIdDcloud() = "dcloud-device-1"
}

/** A managed configuration naming the GIGAPOD server [gigapodUrl]. */
class CloudAppConfig(private val gigapodUrl: String) : AppConfigManager, AppConfig {
    override val appConfig: AppConfig get() = this
    override fun getAppStoreType() = AppConfigStoreType.Store
    override fun hasEmailMigration() = false
    override fun gigapodServerUrl() = gigapodUrl
}
