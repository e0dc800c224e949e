/*
 * Asks to download file file_seq from folder node; flag_direct is optional.
 */
package com.brivirix.hd3.domain.model.cloudstorage.directcloud

data class FileDownloadRequest(
    val node: String,
    val name: String,
    val file_seq: Long,
    val flag_direct: String? = null,
)
