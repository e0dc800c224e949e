/*
 * Sender paired with a nullable priority, unlike InboxClassifyChangeResponse.
 */
package com.brivirix.service.model

data class InboxClassifyChange(val sender: String, val priority: Int?)
