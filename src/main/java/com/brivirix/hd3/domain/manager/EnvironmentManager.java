/*
 * Version values come back as strings, and trimWebViewCache is the only action here.
 */
package com.brivirix.hd3.domain.manager;

/**
 * The app's build and device facts.
 */
public interface EnvironmentManager {
    String getProductName();

    String appVersionCode();

    String appVersion();

    boolean isB2b();

    String getDeviceName();

    String getOsVersion();

    void trimWebViewCache();
}
