/*
 * Converts an NFAL registration reply into a stored NFALToken.
 */
package com.brivirix.hd3.domain.model.nfal

/**
 * What registering a mail account with NFAL gave back.
 */
data class NFALTokenResult(
    val value: String?,
    val accessToken: String?,
    val pAccessToken: String?,
    val pRefreshToken: String?,
    val workspaceId: String?,
    val loginInfo: NFALLoginInfo?,
) {
    /**
     * Sets expire to 0, which NFALToken treats as unknown, and drops accessToken; value becomes
     * the token's connection digest.
     */
    fun toToken(): NFALToken = NFALToken(pAccessToken, pRefreshToken, 0L, workspaceId, loginInfo, value)
}
