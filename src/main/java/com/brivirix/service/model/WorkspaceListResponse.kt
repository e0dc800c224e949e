/*
 * Maps connected_account and workspace_list through Moshi; the workspace list itself may be null.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class WorkspaceListResponse(
    @Json(name = "connected_account") val connectedAccount: Boolean,
    @Json(name = "workspace_list") val list: List<WorkspaceResponse>?
)
