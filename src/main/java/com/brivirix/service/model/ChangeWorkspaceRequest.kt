/*
 * Request body for switching workspace; Moshi writes the last three fields under snake_case keys.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ChangeWorkspaceRequest(
    val email: String,
    @Json(name = "workspace_id") val workspaceId: Int,
    @Json(name = "request_verifier") val requestVerifier: String,
    @Json(name = "device_uuid") val deviceUUID: String
)
