/*
 * Pairs a string's required new value with its previous one, which may be null.
 */
package com.brivirix.service.model

data class ReworkChatChangeString(
        val old: String?,
        val new: String
)
