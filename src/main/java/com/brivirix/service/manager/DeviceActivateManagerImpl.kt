/*
 * Tracks device-activation and workspace status in the preference repository and refreshes them
 * from the server. The is* methods and bizBlockStatus only read the stored values. activate,
 * checkStatusIfExpired and updateStatus call remote services or take a server result, then write
 * the outcome back. clearData removes both stored values, so readers see new state only after one
 * of these writers has run.
 */
package com.brivirix.service.manager

import android.content.Context

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.manager.DeviceActivateManager
import com.brivirix.hd3.domain.manager.EnvironmentManager
import com.brivirix.hd3.domain.model.DeviceActivateStatus
import com.brivirix.hd3.domain.model.UpdateDeviceResult
import com.brivirix.hd3.domain.model.workspace.WorkspaceActivate
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.repository.PreferenceRepository
import com.brivirix.service.api.graph.NFALUpdateUserAccountDeviceService
import timber.log.Timber

class DeviceActivateManagerImpl(
    private val context: Context,
    private val preferenceRepository: PreferenceRepository,
    private val accountRepository: AccountRepository,
    private val environmentManager: EnvironmentManager,
    private val domainFactory: DomainFactory
) : DeviceActivateManager {

    override suspend fun isDeactivate(): Boolean {
        return preferenceRepository.getCurrentDeviceActivate() == DeviceActivateStatus.Deactivate
    }

    override fun isWorkspaceClose(): Boolean {
        return preferenceRepository.getWorkspaceStatus() == WorkspaceActivate.Deactivate
    }

    override fun isWorkspaceExpire(): Boolean {
        return preferenceRepository.getWorkspaceStatus() == WorkspaceActivate.Expire
    }

    fun isBizBlock(): Boolean {
        return preferenceRepository.getWorkspaceStatus().isBiz()
    }

    fun bizBlockStatus(): WorkspaceActivate? {
        val status = preferenceRepository.getWorkspaceStatus()
        // Returns the stored status only when isBiz holds for it, otherwise null.
        return if (status.isBiz()) status else null
    }

    override suspend fun activate(): Boolean {
        val accountId = accountRepository.getDefaultAccountId()
        // Without a stored default account, activation returns false and makes no remote call.
        val account = accountRepository.getAccount(accountId) ?: return false
        val updateUserAccountDevice = NFALUpdateUserAccountDeviceService(account, domainFactory)

        return try {
            // The boolean result decides the stored status: true stores Activate and false stores
            // Deactivate.
            val result = updateUserAccountDevice.invoke(null)
            preferenceRepository.setCurrentDeviceActivate(
                if (result) DeviceActivateStatus.Activate else DeviceActivateStatus.Deactivate
            )
            result
        } catch (ex: Exception) {
            Timber.wtf(ex)
            ex.printStackTrace()
            false
        }
    }

    override suspend fun checkStatusIfExpired() {
        if (!isWorkspaceExpire()) return

        val accountRepository = domainFactory.getAccountRepository()
        val nfalManager = domainFactory.getNFALManager()
        accountRepository.getWorkspaceAccountOrNull()?.let { account ->
            try {
                nfalManager.checkExpired(account)
                // The status becomes Activate only if checkExpired returns without throwing. On
                // failure the Expire status stays and the error is only logged.
                updateWorkspaceStatus(WorkspaceActivate.Activate)
            } catch (e: Exception) {
                Timber.e("checkExpired failed : " + e.message)
            }
        }
    }

    override suspend fun updateStatus(updateResult: UpdateDeviceResult) {
        // A null or false result leaves the stored status unchanged.
        val result = updateResult.result ?: return
        if (!result) return
        val nfalDeviceStatus = updateResult.status
        if (nfalDeviceStatus == null) {
            Timber.i("The status of UpdateDevice is unknown.")
        } else {
            // Outside B2B the server's status is stored as given. In B2B the device is stored as
            // Activate whatever the server reported.
            if (!environmentManager.isB2b()) {
                preferenceRepository.setCurrentDeviceActivate(nfalDeviceStatus)
            } else {
                preferenceRepository.setCurrentDeviceActivate(DeviceActivateStatus.Activate)
            }
        }
    }

    override fun updateWorkspaceStatus(status: WorkspaceActivate) {
        preferenceRepository.setWorkspaceStatus(status)
    }

    fun clearData() {
        preferenceRepository.clearCurrentDeviceActivate()
        preferenceRepository.clearWorkspaceStatus()
    }

}
