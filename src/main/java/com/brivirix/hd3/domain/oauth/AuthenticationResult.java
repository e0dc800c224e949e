/*
 * Carries the outcome of a provider token request as immutable public fields.
 */
package com.brivirix.hd3.domain.oauth;

import com.brivirix.hd3.domain.platform.cypher.SecureString;

/**
 * A provider token: what kind, the access and refresh tokens, and when it expires (epoch seconds).
 */
public class AuthenticationResult {
    public final TokenType mType;
    /**
     * The access and refresh tokens are SecureString, unlike mIdToken, which is a plain String.
     */
    public final SecureString mAccessToken;
    public final SecureString mRefreshToken;
    public final long mExpiresInSeconds;
    public final String mIdToken;
    /**
     * Lets a result carry an error message alongside the token fields or in place of them.
     */
    public final String mErrorMessage;

    public AuthenticationResult(TokenType type, SecureString accessToken, SecureString refreshToken,
                                long expiresInSeconds, String idToken, String errorMessage) {
        mType = type;
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        mExpiresInSeconds = expiresInSeconds;
        mIdToken = idToken;
        mErrorMessage = errorMessage;
    }
}
