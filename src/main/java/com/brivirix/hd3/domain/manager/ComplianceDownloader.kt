/*
 * Forms a chain: getConfigUrl yields a possibly null URL, which the list and download calls accept
 * as it is; download reports its outcome as a Boolean.
 */
package com.brivirix.hd3.domain.manager

import com.brivirix.hd3.domain.restriction.AppConfigId

/**
 * Fetches the managed app configurations of an address's organisation.
 */
interface ComplianceDownloader {
    fun getConfigUrl(emailAddress: String): String?
    fun getAppConfigList(configUrl: String?, emailAddress: String): List<AppConfigId>
    fun download(appConfigId: AppConfigId, configUrl: String?, emailAddress: String): Boolean
}
