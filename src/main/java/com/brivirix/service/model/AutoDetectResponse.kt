/*
 * Auto-detect result with optional server URL and incoming/outgoing host settings.
 */
package com.brivirix.service.model

data class AutoDetectResponse(
    val type: String,
    val serverUrl: String?,
    val incomingServer: HostAuthResponse?,
    val outgoingServer: HostAuthResponse?
)
