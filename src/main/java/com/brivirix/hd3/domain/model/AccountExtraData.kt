/*
 * create starts the record with only its creation time; lastClassifyUpdated stays null until a
 * caller assigns it, as it is a var.
 */
package com.brivirix.hd3.domain.model

/**
 * Data the app keeps beside an account: when it was made, and when its priority-inbox
 * classification last changed on the server.
 */
data class AccountExtraData(
    val createdTime: Long,
    var lastClassifyUpdated: Long? = null,
) {
    companion object {
        @JvmStatic
        fun create(createdTime: Long): AccountExtraData = AccountExtraData(createdTime)
    }
}
