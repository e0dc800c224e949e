/*
 * Pairs a token with its validity span; isValid tests now with Range.contains, which includes both
 * ends.
 */
package com.brivirix.hd3.domain.model.chat

import android.util.Range

/**
 * A Sori login token and the time span (epoch ms) it is used in.
 */
data class SoriToken(val token: String, val userId: String, val validRange: Range<Long>) {
    fun isValid(now: Long): Boolean = validRange.contains(now)
}
