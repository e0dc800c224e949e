/*
 * Declares the single update call, which hands back the refreshed packed auth and access token as
 * a Result.
 */
package com.brivirix.hd3.domain.oauth.updater;

/**
 * Brings an account's provider token up to date.
 */
public interface ITokenUpdater {
    NxAuthTokenUpdater.Result update();
}
