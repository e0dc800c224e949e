/*
 * Serves only as a namespace for Result, and the private constructor keeps the outer class from
 * being built.
 */
package com.brivirix.hd3.domain.oauth.updater;

import com.brivirix.hd3.domain.platform.cypher.SecureString;

public final class NxAuthTokenUpdater {
    private NxAuthTokenUpdater() {
    }

    /**
     * The updated packed auth data and the new access token.
     */
    public static final class Result {
        /**
         * Both values are fixed at construction, and null is not rejected here.
         */
        public final SecureString packedAuth;
        public final SecureString accessToken;

        public Result(SecureString packedAuth, SecureString accessToken) {
            this.packedAuth = packedAuth;
            this.accessToken = accessToken;
        }
    }
}
