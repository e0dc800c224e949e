/*
 * Computes expiry times for provider tokens obtained through NFAL.
 */
package com.brivirix.hd3.domain.oauth;

/**
 * Provider tokens obtained through NFAL.
 */
public final class NFAL {
    /**
     * How long a provider token from NFAL is taken to live.
     */
    public static final long TOKEN_LIFETIME_SEC = 3600L;

    /**
     * Private, so the class holds only a constant and a static method.
     */
    private NFAL() {
    }

    /**
     * The expiry (epoch seconds) of a provider token obtained now.
     */
    public static long createExpireTime() {
        // Integer division drops the milliseconds: 5,000,999 ms gives 5,000 s, and adding 3600
        // gives 8,600.
        return System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SEC;
    }
}
