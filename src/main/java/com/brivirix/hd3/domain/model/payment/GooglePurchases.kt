/*
 * Models a Play purchase report: the workspace id and the purchase fields, which are mostly
 * nullable.
 */
package com.brivirix.hd3.domain.model.payment

/**
 * A Play purchase the app reports for a workspace.
 */
data class GooglePurchases(
    val workspace_id: Int?,
    val purchaseData: GooglePurchaseData,
)

data class GooglePurchaseData(
    val orderId: String?,
    val packageName: String?,
    val productId: String?,
    val purchaseTime: Long?,
    val purchaseState: GooglePurchasesStatus?,
    val purchaseToken: String?,
    val quantity: Int?,
    val autoRenewing: Boolean?,
    val acknowledged: Boolean?,
)

/**
 * Play's purchase states, sent by name.
 */
enum class GooglePurchasesStatus {
    /**
     * Values are sent by name, so renaming a constant changes what is sent.
     */
    Purchased,
    Canceled,
    Pending,
}
