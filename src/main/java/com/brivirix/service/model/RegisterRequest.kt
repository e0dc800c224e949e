/*
 * Carries registration input as one immutable value: credentials, device and workspace identifiers
 * and optional mail-server settings.
 */
package com.brivirix.service.model

/**
 * Only protocol is non-null with no default; port, encryption, primaryEmail and connectionDigest
 * may be omitted.
 */
data class RegisterRequest (
        val username: String?,
        val email: String?,
        val password: String?,
        val ewsURI: String?,
        val deviceUUID: String?,
        val authType: String?,
        val provider: String?,
        val appCategory: String?,
        val workspaceId: Int?,
        val appConfigId: Int?,
        val sharedMailbox: Boolean?,
        val port: Int? = null,
        val encryption: String? = null,
        val primaryEmail: String? = null,
        val protocol: String,
        val connectionDigest: String? = null
)
