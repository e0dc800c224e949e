package com.brivirix.hd3.domain.model.nfal

/**
 * The workspace's feature flags.
 */
data class NFALWorkspaceProvision(
    val priorityInbox: Boolean,
    val enableChat: Boolean,
    val enableOrgChart: Boolean,
    val aiSummary: Boolean,
    val aiSignature: Boolean,
    val aiExtraction: Boolean,
    val aiAgent: Boolean,
    val sharedContacts: Boolean,
    val aiOutputLanguage: String,
    val enableOfficemail: Boolean,
    val aiSummaryRange: Int,
    val aiExtractionRange: Int,
    val crmContactsEditable: Boolean,
    val spamSniperFolder: Boolean,
)
