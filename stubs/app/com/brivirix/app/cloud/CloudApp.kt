// Stand-in for the app's wiring of the cloud-storage managers (test scope): builds them as the app
// does from its stand-in core (App), with the DirectCloud and GIGAPOD addresses pointed at the
// stand-in servers on 127.0.0.1.
package com.brivirix.app.cloud

import android.content.Context
import com.brivirix.app.App
import com.brivirix.hd3.api.dcloud.network.DirectCloudApiService
import com.brivirix.hd3.domain.model.nfal.NFALToken
import com.brivirix.hd3.domain.model.nfal.NFALWorkspaceProvision
import com.brivirix.service.cloudstorage.CloudStorageUploaderManagerImpl
import com.brivirix.service.cloudstorage.DirectCloudManagerImpl
import com.brivirix.service.cloudstorage.GigapodManagerImpl
import com.brivirix.service.cloudstorage.picker.DirectCloudPickerAPI
import com.brivirix.service.cloudstorage.picker.GigapodPickerAPI

class CloudApp(val app: App, directCloudUrl: String, gigapodUrl: String) {
    val context: Context get() = app.context
    val preferences get() = app.preferences
    val fileManager get() = app.files

    /** The office-mail storage that the app's NFAL manager hands out for the workspace. */
    val mailStorage get() = app.nfalManager.createMailStorageManager() as CloudMailStorage

    init {
        DirectCloudApiService.baseUrl = directCloudUrl
        app.appConfigs.gigapodUrl = gigapodUrl
        if (app.workspace.nfalToken == null) signInToOfficeMailWorkspace()
    }

    /** What a sign-in to a workspace with office mail leaves in the app, for a run with no NFAL server. */
    private fun signInToOfficeMailWorkspace() {
        val account = app.addAccount("cloud@corp.example", "secret")
        val token = NFALToken("cloud-access", "cloud-refresh", 0, "1", null)
        account.hostAuthRecv!!.nfalToken = token
        app.workspace.updateNFALToken(token)
        app.workspace.setPrimaryEmail(account.emailAddress!!)
        app.workspace.updateProvision(NFALWorkspaceProvision(false, false, false, false, false, false, false, true, "English", true, 3, 3, true, false))
    }

    /** A DirectCloud manager as the app makes one at start, with the login id saved earlier. */
    fun directCloudManager() = DirectCloudManagerImpl(
        context, app.appConfigs, app.accounts, app.preferences, app.deviceIds, app.environment, app.files, app.preferences.directCloudLoginId
    )

    fun directCloudPicker(manager: DirectCloudManagerImpl) = DirectCloudPickerAPI(context, manager, app.files, app.preferences)

    fun gigapodManager() = GigapodManagerImpl(context, app.appConfigs, app.preferences, app.files)

    fun gigapodPicker(manager: GigapodManagerImpl) = GigapodPickerAPI(manager, app.preferences)

    fun uploaderManager(directCloud: DirectCloudManagerImpl, gigapod: GigapodManagerImpl) =
        CloudStorageUploaderManagerImpl(app.factory, directCloud, gigapod, app.nfalManager)
}
