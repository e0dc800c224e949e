package com.lansavik.foundation.service.vault.manager

/**
 * The office vault (document question answering) service.
 */
interface OfficeVaultManager

/**
 * The OfficeVaultManager of a build or workspace without the service.
 */
object NoOfficeVaultManager : OfficeVaultManager
