package com.brivirix.hd3.api.dcloud.model

/**
 * The JSON reply a download gets instead of the file when it is refused.
 */
data class DownloadFileResponse(val success: Boolean, val all: String?)
