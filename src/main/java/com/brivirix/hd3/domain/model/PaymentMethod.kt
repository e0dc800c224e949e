/*
 * value is the lowercase store name the payment server expects.
 */
package com.brivirix.hd3.domain.model

/**
 * The store a purchase was made in, as the payment server names it.
 */
enum class PaymentMethod(val value: String) {
    Android("android"),
}
