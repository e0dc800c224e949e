/*
 * Holds per-workspace feature settings read from snake_case JSON keys: several on/off flags plus
 * nested AiConfig, CrmContacts and SpamSniper sections.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

/**
 * Every property is nullable, so callers must tell a null setting apart from false.
 */
data class ProvisioningWorkspaceConfig(
    @Json(name = "priority_inbox") val priorityInbox: Boolean?,
    @Json(name = "enable_chat") val enableChat: Boolean?,
    @Json(name = "enable_org_chart") val enableOrgChart: Boolean?,
    @Json(name = "shared_contacts") val sharedContacts: Boolean?,
    @Json(name = "ai") val ai: AiConfig?,
    @Json(name = "enable_officemail") val enableOfficemail: Boolean?,
    @Json(name = "crm_contacts") val crmContacts: CrmContacts?,
    @Json(name = "spam_sniper") val spamSniper: SpamSniper?
)
