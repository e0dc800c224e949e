/*
 * Parses a workspace-switch reply, whose workspace_id arrives as a string, and converts it to an
 * NFALToken.
 */
package com.brivirix.service.model

import com.brivirix.hd3.domain.model.nfal.NFALToken
import com.squareup.moshi.Json

data class ChangeWorkspaceResponse(
    val email: String,
    @Json(name = "access_token") val token: String,
    @Json(name = "refresh_token") val refreshToken: String,
    @Json(name = "workspace_id") val workspaceId: String
) {
    /**
     * Passes 0L and null as the third and fifth NFALToken arguments, since the response supplies
     * no values for them.
     */
    fun toToken(): NFALToken {
        return NFALToken(token, refreshToken, 0L, workspaceId, null)
    }
}
