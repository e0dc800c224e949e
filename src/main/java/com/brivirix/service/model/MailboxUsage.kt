/*
 * Holds total and usage as nullable strings rather than numeric types.
 */
package com.brivirix.service.model

data class MailboxUsage(
        val total: String?,
        val usage: String?
) {}
