package com.brivirix.hd3.domain.model.payment

/**
 * Whether the server took the purchase.
 */
data class SubscribeInfo(val status: Boolean)
