package com.lansavik.foundation.service.migration.manager

/**
 * The e-mail migration service.
 */
interface EmailMigrationManager

/**
 * The EmailMigrationManager of a build or workspace without the service.
 */
object NoEmailMigrationManagerImpl : EmailMigrationManager
