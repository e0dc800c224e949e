/*
 * The workspace id is read as a nullable property but set through a function that takes a plain
 * int.
 */
package com.brivirix.hd3.domain.manager

import com.brivirix.hd3.domain.entity.AccountEntity

/**
 * The app's licence for the workspace it runs in.
 */
interface LicenseManager {
    val currentWorkspaceId: Int?

    fun setCurrentWorkspaceId(workspaceId: Int)

    fun clearLicense()

    fun checkLicenseWithoutCache(account: AccountEntity)
}
