package com.lansavik.foundation.model

/**
 * What a foundation service signs its calls with: the product and device, the workspace user and
 * the platform access token, and [refresh] to get a new token when the service refuses it.
 */
data class ServiceCredential(
    val productName: String,
    val deviceId: String,
    val email: String,
    val workspaceId: Long,
    val accessToken: String,
    val refresh: () -> String,
)
