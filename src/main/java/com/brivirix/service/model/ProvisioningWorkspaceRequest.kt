/*
 * Identifies one workspace by integer id, sent as the workspace_id JSON key.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ProvisioningWorkspaceRequest(
    @Json(name = "workspace_id") val workspaceId: Int
)
