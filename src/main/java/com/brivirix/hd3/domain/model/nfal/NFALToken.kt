package com.brivirix.hd3.domain.model.nfal

/**
 * The NFAL platform token of a workspace: access and refresh tokens, the refresh token's expiry
 * (epoch ms, 0 when unknown), the workspace, and the connection digest [value] of the mail account
 * it was registered for, where known.
 */
data class NFALToken @JvmOverloads constructor(
    val pAccessToken: String?,
    val pRefreshToken: String?,
    val expire: Long,
    val workspaceId: String?,
    val loginInfo: NFALLoginInfo?,
    val value: String? = null,
) {
    /**
     * The connection digest that identifies the registered mail account to NFAL.
     */
    fun findPrimaryValue(): String? = value
}
