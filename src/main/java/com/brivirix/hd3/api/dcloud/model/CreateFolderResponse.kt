/*
 * Reply to createFolder; if name or node is missing from the JSON, it reads as an empty string.
 */
package com.brivirix.hd3.api.dcloud.model

data class CreateFolderResponse(
    val success: Boolean,
    val name: String = "",
    val node: String = "",
    val path: String? = null,
    val result_code: String? = null,
    val all: String? = null,
)
