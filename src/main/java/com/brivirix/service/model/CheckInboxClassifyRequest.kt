/*
 * Request model holding one account string for an inbox-classify check.
 */
package com.brivirix.service.model

data class CheckInboxClassifyRequest(val account: String)
