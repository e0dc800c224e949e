/*
 * Bundles a workspace id with purchase fields such as order id, token and a GooglePurchasesStatus
 * state; every field is nullable, so any of them may be absent.
 */
package com.brivirix.service.model

import com.brivirix.hd3.domain.model.payment.GooglePurchasesStatus

data class SubscribeRequest(
    val workspaceId: Int?,
    val orderId: String?,
    val packageName: String?,
    val productId: String?,
    val purchaseTime: Long?,
    val purchaseState: GooglePurchasesStatus?,
    val purchaseToken: String?,
    val quantity: Int?,
    val autoRenewing: Boolean?,
    val acknowledged: Boolean?
)
