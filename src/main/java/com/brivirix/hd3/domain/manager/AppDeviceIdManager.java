/*
 * Exposes two separate string ids: getAppDeviceId and getDeviceIdDcloud.
 */
package com.brivirix.hd3.domain.manager;

/**
 * The ids this installation is known by.
 */
public interface AppDeviceIdManager {
    String getAppDeviceId();

    /**
     * The device id DirectCloud is told.
     */
    String getDeviceIdDcloud();
}
