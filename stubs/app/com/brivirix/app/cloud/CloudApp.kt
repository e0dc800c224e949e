// Stand-in for the app's wiring of the cloud-storage managers (test scope): builds them as the app
// does, with the DirectCloud and GIGAPOD addresses pointed at the stand-in servers on 127.0.0.1.
package com.brivirix.app.cloud

import android.content.Context
import com.brivirix.hd3.api.dcloud.network.DirectCloudApiService
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.manager.NFALManager
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.service.cloudstorage.CloudStorageUploaderManagerImpl
import com.brivirix.service.cloudstorage.DirectCloudManagerImpl
import com.brivirix.service.cloudstorage.GigapodManagerImpl
import com.brivirix.service.cloudstorage.picker.DirectCloudPickerAPI
import com.brivirix.service.cloudstorage.picker.GigapodPickerAPI
import java.lang.reflect.Proxy

class CloudApp(val context: Context, directCloudUrl: String, gigapodUrl: String) {
    val preferences = CloudPreferences()
    val fileManager = CloudFileManager(context)
    val device = CloudDevice()
    val appConfigManager = CloudAppConfig(gigapodUrl)
    // The DirectCloud manager does not read the account repository.
    private val accountRepository = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AccountRepository::class.java)) { _, m, _ ->
        throw UnsupportedOperationException(m.name)
    } as AccountRepository

    /** The office-mail storage the NFAL manager hands out. */
    val mailStorage = CloudMailStorage("http://localhost/officemail-storage")
    // Interim until the app stand-in core lands: the uploader reads only createMailStorageManager.
    private val nfalManager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NFALManager::class.java)) { _, m, _ ->
        if (m.name == "createMailStorageManager") mailStorage else throw UnsupportedOperationException(m.name)
    } as NFALManager
    private val domainFactory = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DomainFactory::class.java)) { _, m, _ ->
        throw UnsupportedOperationException(m.name)
    } as DomainFactory

    init {
        DirectCloudApiService.baseUrl = directCloudUrl
    }

    /** A DirectCloud manager as the app makes one at start, with the login id saved earlier. */
    fun directCloudManager() = DirectCloudManagerImpl(
        context, appConfigManager, accountRepository, preferences, device, device, fileManager, preferences.savedDirectCloudLoginId
    )

    fun directCloudPicker(manager: DirectCloudManagerImpl) = DirectCloudPickerAPI(context, manager, fileManager, preferences)

    fun gigapodManager() = GigapodManagerImpl(context, appConfigManager, preferences, fileManager)

    fun gigapodPicker(manager: GigapodManagerImpl) = GigapodPickerAPI(manager, preferences)

    fun uploaderManager(directCloud: DirectCloudManagerImpl, gigapod: GigapodManagerImpl) =
        CloudStorageUploaderManagerImpl(domainFactory, directCloud, gigapod, nfalManager)
}
