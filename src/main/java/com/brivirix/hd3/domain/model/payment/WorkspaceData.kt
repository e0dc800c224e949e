/*
 * Models the workspaces listed for an address. Status and group type strings are parsed into
 * enums, while paymentType stays a raw string.
 */
package com.brivirix.hd3.domain.model.payment

/**
 * The workspaces an address belongs to; [connectedAccount] tells whether the address already has
 * a registered account.
 */
data class WorkspaceData(
    val connectedAccount: Boolean,
    val workspaces: List<WorkspaceInfo>,
)

/**
 * paymentType is a String; PaymentType.of can turn it into the enum.
 */
data class WorkspaceInfo(
    val isActive: Boolean,
    val status: WorkspaceStatus,
    val groupType: WorkspaceGroupType,
    val workspace: PaymentWorkspace,
    val userEmail: String?,
    val productName: String,
    val paymentType: String,
    val nextBillDate: String?,
    val iconUrl: String?,
)

/**
 * workspaceId is an Int, like GooglePurchases.workspace_id.
 */
data class PaymentWorkspace(val workspaceId: Int, val workspaceName: String)

enum class WorkspaceStatus(val value: String) {
    Active("active"),
    Expired("expired"),
    Closed("closed"),
    Unknown("");

    companion object {
        /**
         * Matching ignores case: "Closed" gives Closed, while null or an unknown word gives
         * Unknown.
         */
        fun of(value: String?): WorkspaceStatus = values().firstOrNull { it.value.equals(value, true) } ?: Unknown
    }
}

enum class WorkspaceGroupType(val value: String) {
    Personal("personal"),
    Team("team"),
    Enterprise("enterprise"),
    Unknown("");

    companion object {
        /**
         * Same fallback: "TEAM" gives Team, and "family" gives Unknown.
         */
        fun of(value: String?): WorkspaceGroupType = values().firstOrNull { it.value.equals(value, true) } ?: Unknown
    }
}
