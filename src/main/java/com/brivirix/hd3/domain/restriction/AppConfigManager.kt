/*
 * Declares access to the current managed configuration and the store type it came from, and
 * AppConfig answers the questions the app asks of that configuration.
 */
package com.brivirix.hd3.domain.restriction

import com.brivirix.hd3.domain.model.AppConfigStoreType

/**
 * The managed configuration the app runs with.
 */
interface AppConfigManager {
    val appConfig: AppConfig

    fun getAppStoreType(): AppConfigStoreType
}

/**
 * The managed configuration's settings.
 */
interface AppConfig {
    fun hasEmailMigration(): Boolean

    /**
     * The organisation's GIGAPOD server address, ending in "/".
     */
    fun gigapodServerUrl(): String
}
