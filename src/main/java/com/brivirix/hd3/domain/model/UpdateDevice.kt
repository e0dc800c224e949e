/*
 * UpdateDevice is what is sent to the workspace and UpdateDeviceResult carries the answer; both
 * result fields are nullable, so callers must handle a missing result or status.
 */
package com.brivirix.hd3.domain.model

/**
 * This device as the workspace is to know it; [oldDeviceUUID] names the record to rename when the
 * device id changed.
 */
data class UpdateDevice(
    val type: String,
    val deviceUUID: String,
    val fcmToken: String?,
    val os: String,
    val deviceName: String?,
    val oldDeviceUUID: String? = null,
)

data class UpdateDeviceResult(
    val result: Boolean?,
    val status: DeviceActivateStatus?,
)
