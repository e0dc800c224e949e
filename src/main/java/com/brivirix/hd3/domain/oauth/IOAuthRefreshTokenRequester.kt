/*
 * Puts provider token refresh behind one call.
 */
package com.brivirix.hd3.domain.oauth

import android.content.Context
import com.brivirix.hd3.domain.platform.cypher.SecureString

/**
 * Gets a new provider access token for an account.
 */
interface IOAuthRefreshTokenRequester {
    /**
     * Blocks and returns an AuthenticationResult rather than suspending; refreshToken may be null.
     */
    fun requestRefresh(context: Context, emailAddress: String, providerId: String, refreshToken: SecureString?): AuthenticationResult
}
