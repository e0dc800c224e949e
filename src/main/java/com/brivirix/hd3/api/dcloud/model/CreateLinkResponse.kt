/*
 * Reply to createFileLink; url stays null when the server sends none.
 */
package com.brivirix.hd3.api.dcloud.model

data class CreateLinkResponse(
    val success: Boolean,
    val url: String? = null,
    val result_code: String? = null,
    val all: String? = null,
)
