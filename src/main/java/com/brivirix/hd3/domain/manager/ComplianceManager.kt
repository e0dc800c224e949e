/*
 * Both ids are nullable, so callers must handle a missing workspace or app config.
 */
package com.brivirix.hd3.domain.manager

/**
 * Whether a managed configuration restricts the app, and the workspace and app config it names.
 */
interface ComplianceManager {
    val supportRestriction: Boolean

    fun currentWorkspaceId(): Int?

    fun currentAppConfigId(): Int?
}
