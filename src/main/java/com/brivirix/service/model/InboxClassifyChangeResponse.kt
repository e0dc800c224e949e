/*
 * Sender paired with a required, non-null integer priority.
 */
package com.brivirix.service.model

data class InboxClassifyChangeResponse(val sender: String, val priority: Int)
