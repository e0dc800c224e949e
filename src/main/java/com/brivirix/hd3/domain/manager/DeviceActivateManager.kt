/*
 * isDeactivate, activate, checkStatusIfExpired and updateStatus suspend, so they need a coroutine.
 * The checks for a closed or expired workspace and updateWorkspaceStatus are plain calls.
 */
package com.brivirix.hd3.domain.manager

import com.brivirix.hd3.domain.model.UpdateDeviceResult
import com.brivirix.hd3.domain.model.workspace.WorkspaceActivate

/**
 * Whether the workspace lets this device and its user in.
 */
interface DeviceActivateManager {
    suspend fun isDeactivate(): Boolean
    fun isWorkspaceClose(): Boolean
    fun isWorkspaceExpire(): Boolean
    suspend fun activate(): Boolean
    suspend fun checkStatusIfExpired()
    suspend fun updateStatus(updateResult: UpdateDeviceResult)
    fun updateWorkspaceStatus(status: WorkspaceActivate)
}
