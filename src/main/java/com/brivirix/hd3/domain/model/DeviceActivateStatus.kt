/*
 * UpdateDeviceResult carries one of these, or null, for the device.
 */
package com.brivirix.hd3.domain.model

/**
 * Whether the workspace lets this device in.
 */
enum class DeviceActivateStatus {
    Activate,
    Deactivate,
}
