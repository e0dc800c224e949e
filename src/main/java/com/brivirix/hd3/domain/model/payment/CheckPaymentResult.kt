/*
 * Models the server's payment check and parses its type and status strings regardless of case.
 */
package com.brivirix.hd3.domain.model.payment

/**
 * The workspace's subscription as the server has it.
 */
data class CheckPaymentResult(
    val isActive: Boolean,
    val type: PaymentType,
    val status: PaymentStatus,
    val nextBillDate: String?,
    val productName: String,
    val workspaceName: String?,
    val email: String?,
)

enum class PaymentType(val value: String) {
    Free("free"),
    Trial("trial"),
    Paid("paid"),
    Unknown("");

    companion object {
        /**
         * Null, "" or an unlisted string such as "monthly" gives Unknown; "PAID" gives Paid.
         */
        fun of(value: String?): PaymentType = values().firstOrNull { it.value.equals(value, true) } ?: Unknown
    }
}

enum class PaymentStatus(val value: String) {
    Active("active"),
    Unpaid("unpaid"),
    Canceled("canceled"),
    Expired("expired"),
    Unknown("");

    companion object {
        /**
         * Same rule: "Canceled" matches canceled, and any other unlisted value gives Unknown.
         */
        fun of(value: String?): PaymentStatus = values().firstOrNull { it.value.equals(value, true) } ?: Unknown
    }
}
