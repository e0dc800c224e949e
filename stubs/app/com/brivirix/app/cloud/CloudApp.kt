// Stand-in for the app's wiring of the cloud-storage managers (test scope): builds them as the app
// does from its stand-in core (App), with the DirectCloud and GIGAPOD addresses pointed at the
// stand-in servers on 127.0.0.1.
package com.brivirix.app.cloud

import android.content.Context
import com.brivirix.app.App
import com.brivirix.hd3.api.dcloud.network.DirectCloudApiService
import com.brivirix.hd3.domain.manager.NFALManager
import com.brivirix.service.cloudstorage.CloudStorageUploaderManagerImpl
import com.brivirix.service.cloudstorage.DirectCloudManagerImpl
import com.brivirix.service.cloudstorage.GigapodManagerImpl
import com.brivirix.service.cloudstorage.picker.DirectCloudPickerAPI
import com.brivirix.service.cloudstorage.picker.GigapodPickerAPI
import java.lang.reflect.Method
import java.lang.reflect.Proxy

class CloudApp(val app: App, directCloudUrl: String, gigapodUrl: String) {
    val context: Context get() = app.context
    val preferences get() = app.preferences
    val fileManager get() = app.files

    /** The office-mail storage the NFAL manager hands out. */
    val mailStorage = CloudMailStorage("http://localhost/officemail-storage")

    // The app's NFAL manager, except that createMailStorageManager hands out [mailStorage] until
    // the stand-in core registers the foundation's mail storage with Koin.
    private val nfalManager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NFALManager::class.java)) { _, m: Method, args ->
        if (m.name == "createMailStorageManager") mailStorage else m.invoke(app.nfalManager, *(args ?: emptyArray()))
    } as NFALManager

    init {
        DirectCloudApiService.baseUrl = directCloudUrl
        app.appConfigs.gigapodUrl = gigapodUrl
    }

    /** A DirectCloud manager as the app makes one at start, with the login id saved earlier. */
    fun directCloudManager() = DirectCloudManagerImpl(
        context, app.appConfigs, app.accounts, app.preferences, app.deviceIds, app.environment, app.files, app.preferences.directCloudLoginId
    )

    fun directCloudPicker(manager: DirectCloudManagerImpl) = DirectCloudPickerAPI(context, manager, app.files, app.preferences)

    fun gigapodManager() = GigapodManagerImpl(context, app.appConfigs, app.preferences, app.files)

    fun gigapodPicker(manager: GigapodManagerImpl) = GigapodPickerAPI(manager, app.preferences)

    fun uploaderManager(directCloud: DirectCloudManagerImpl, gigapod: GigapodManagerImpl) =
        CloudStorageUploaderManagerImpl(app.factory, directCloud, gigapod, nfalManager)
}
