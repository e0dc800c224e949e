/*
 * A setting's value before and after a change that a system message reports.
 */
package com.brivirix.hd3.domain.model.chat

data class ChatHistoryString(val old: String, val new: String)
