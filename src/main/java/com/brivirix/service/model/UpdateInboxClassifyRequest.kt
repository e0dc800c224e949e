/*
 * Pairs an account string with a list of InboxClassifyChange entries; the list may be empty.
 */
package com.brivirix.service.model

data class UpdateInboxClassifyRequest(
    val account: String,
    val data: List<InboxClassifyChange>
)
