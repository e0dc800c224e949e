/*
 * Reply to createFileViewer; url defaults to empty when the server omits it.
 */
package com.brivirix.hd3.api.dcloud.model

data class FileViewerResponse(
    val success: Boolean,
    val url: String = "",
    val result_code: String? = null,
    val all: String? = null,
)
