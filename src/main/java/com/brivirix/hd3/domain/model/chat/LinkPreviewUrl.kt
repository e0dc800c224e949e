/*
 * Wraps one URL as the value used for chat link previews.
 */
package com.brivirix.hd3.domain.model.chat

data class LinkPreviewUrl(val url: String)
